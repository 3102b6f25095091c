/*
 * Wraps a ResponseCallback so that a server reply is only expected within two seconds. The
 * constructor posts a TimeoutRunnable on the checker's handler. handleResponse posts a
 * ServerResponseTask on that same handler, and the task calls stopMonitoring before handing the
 * reply on. Once the callback has left the checker's pending set, ServerResponseTask drops the
 * reply.
 */
package com.dalvarel.check;

import android.util.Log;

/**
 * Container class for the client responseHandler callback. The container
 * enforces a timeout policy, after which no further responses from the server
 * are allowed.
 * 
 * The timeout is canceled once a message is received from the server.
 */

class TimeoutResponseHandler extends BaseResponseHandler {

  /**
   * The wrapped callback.
   */
  final ResponseCallback callback;

  /**
   * The parent LicenseChecker.
   */
  final LicenseChecker checker;

  /**
   * Timeout task representing a timeout response.
   */
  private Runnable timeoutTask;

  /**
   * Establishes the wrapped responseHandler and schedules a timeout of two
   * seconds.
   * 
   * @param checker the parent LicenseChecker
   * @param callback the responseHandler to wrap
   */
  public TimeoutResponseHandler(LicenseChecker checker,
      ResponseCallback callback) {
    this.checker = checker;
    this.callback = callback;

    // Set up a delayed callback which is invoked when the timeout period is
    // complete.
    this.timeoutTask = new TimeoutRunnable(this);

    // Once everything is set up, schedule the timeout.
    startMonitoring();
  }

  /**
   * This runs from the constructor only after timeoutTask is assigned, because removeCallbacks
   * later needs that same Runnable instance. The delay is 2000 ms.
   */
  private void startMonitoring() {
    Log.i("LicenseChecker", "Start monitoring timeout.");
    checker.handler.postDelayed(timeoutTask, 2000L);
  }

  /**
   * Stops monitoring the timeout. This is called once the server's response has
   * been received.
   */
  final void stopMonitoring() {
    Log.i("LicenseChecker", "Clearing timeout.");
    // removeCallbacks matches by Runnable instance. It only cancels a timeout that has not run
    // yet; after the timeout has run, it does nothing.
    checker.handler.removeCallbacks(timeoutTask);
  }

  /**
   * Hands the response from the server to a ServerResponseTask, which is
   * queued to be executed on the application main thread.
   */
  @Override
  public void handleResponse(final int responseCode, final String signedData,
      final String signature) {
    // Run this on the main thread.
    checker.handler.post(new ServerResponseTask(this, responseCode, signedData,
        signature));
  }
}
