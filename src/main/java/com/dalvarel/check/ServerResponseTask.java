/*
 * Delivers one server reply on the checker's handler thread. If the wrapped callback is still in
 * the checker's pending set, it cancels the timeout, passes the checker's nonce and the reply
 * fields to the callback, and unregisters the callback. A reply that finds the callback already
 * gone is not passed on. Error logging for codes 257–259 runs separately, whether or not the
 * callback was still pending.
 */
package com.dalvarel.check;

import android.provider.Settings;
import android.util.Log;

import java.util.Date;

/**
 * Wrapper that runs on the main thread and handles a response from the server,
 * either by passing back the response or logging an error.
 */
class ServerResponseTask implements Runnable {

  /**
   * Wrapped responseHandler.
   */
  final TimeoutResponseHandler timeoutHandler;

  /**
   * Server response code.
   */
  private final int responseCode;

  /**
   * Wrapped signedData.
   */
  private final String signedData;

  /**
   * Wrapped signature.
   */
  private final String signature;

  /**
   * Basic constructor that wraps the arguments from the response.
   */
  ServerResponseTask(TimeoutResponseHandler handler, int responseCode,
      String signedData, String signature) {
    // The constructor only stores the values; nothing reaches the callback until the handler runs
    // this task.
    this.timeoutHandler = handler;
    this.responseCode = responseCode;
    this.signedData = signedData;
    this.signature = signature;
  }

  /**
   * On the main thread, handles the response from the server. If the
   * responseHandler is still pending, remove its scheduled timeout and handle
   * the response. If the response from the server was an error, log details
   * about it.
   */
  @SuppressWarnings("deprecation")
@Override
  public void run() {
    Log.i("LicenseChecker", "Received response.");

    // If this responseHandler hasn't already been unregistered...
    if (this.timeoutHandler.checker.pendingCallbacks.contains(this.timeoutHandler.callback)) {
      // Unregister the runnable that will timeout this responseHandler.
      this.timeoutHandler.stopMonitoring();

      // Then process the response.
      this.timeoutHandler.callback.processResponse(this.timeoutHandler.checker.nonce,
          this.responseCode, this.signedData, this.signature);

      // We're done with this responseHandler - unregister it.
      this.timeoutHandler.checker.finishResponseHandler(this.timeoutHandler.callback);
    }

    // This point is reached even when the callback was no longer pending, so a late reply still
    // has its error logged.
    boolean error;
    String errorString = null;

    // Only 257, 258 and 259 count as errors here. For example, 258 sets errorString to
    // ERROR_INVALID_PACKAGE_NAME. Every other code, success codes included, leaves error false and
    // logs nothing.
    switch (this.responseCode) {
    case 257:
      errorString = "ERROR_CONTACTING_SERVER";
      error = true;
      break;
    case 258:
      errorString = "ERROR_INVALID_PACKAGE_NAME";
      error = true;
      break;
    case 259:
      errorString = "ERROR_NON_MATCHING_UID";
      error = true;
      break;
    default:
      error = false;
      break;
    }

    if (error) {
      // The Android ID is read through the checker's context, which is reached through the handler
      // that owns this task.
      String android_id = Settings.Secure.getString(this.timeoutHandler.checker.context.getContentResolver(),
          Settings.Secure.ANDROID_ID);
      Date errorDate = new Date();
      Log.d("LicenseChecker", "Server Failure: " + errorString);
      Log.d("LicenseChecker", "Android ID: " + android_id);
      // toGMTString is deprecated, which is why run carries the deprecation suppression.
      Log.d("LicenseChecker", "Time: " + errorDate.toGMTString());
    }
  }
}
