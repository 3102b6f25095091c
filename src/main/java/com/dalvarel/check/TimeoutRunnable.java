/*
 * Runs when a check's time is up and, if the check is still pending, answers it as a failed
 * contact and releases it.
 */
package com.dalvarel.check;

import android.util.Log;

/**
 * Answers ERROR_CONTACTING_SERVER when the licensing service has not answered in time.
 */
class TimeoutRunnable implements Runnable {

  private final TimeoutResponseHandler handler;

  TimeoutRunnable(TimeoutResponseHandler handler) {
    this.handler = handler;
  }

  @Override
  public void run() {
    Log.i("LicenseChecker", "Check timed out.");
    // If the real answer came first, the callback has been removed and nothing happens.
    if (this.handler.checker.pendingCallbacks.contains(this.handler.callback)) {
      this.handler.callback.processResponse(this.handler.checker.nonce,
          ResponseCallback.ERROR_CONTACTING_SERVER, null, null);
      this.handler.checker.finishResponseHandler(this.handler.callback);
    }
  }
}
