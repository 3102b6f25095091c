/*
 * Turns one licensing answer into one call on the app's l callback: a for licensed, b with a
 * policy reason, or c for any code it does not know.
 */
package com.dalvarel.check;

/**
 * Wraps the app's callback and maps the licensing service's response codes to it. No public key
 * is held, so the signature is not checked.
 */
class ResponseCallback {

  static final int ERROR_CONTACTING_SERVER = 257;

  private static final int LICENSED = 0x100;
  private static final int NOT_LICENSED = 0x231;
  private static final int RETRY = 0x123;

  private final l callback;

  ResponseCallback(l callback) {
    this.callback = callback;
  }

  /**
   * Signed data reads "responseCode|nonce|packageName|versionCode|userId|timestamp".
   */
  void processResponse(long nonce, int responseCode, String signedData, String signature) {
    switch (responseCode) {
    case 0: // LICENSED
    case 2: // LICENSED_OLD_KEY
      // only an answer to this request counts
      String[] fields = signedData == null ? new String[0] : signedData.split("\\|");
      if (fields.length > 1 && fields[1].equals(Long.toString(nonce))) {
        this.callback.a(LICENSED);
      } else {
        this.callback.b(NOT_LICENSED);
      }
      break;
    case 1: // NOT_LICENSED
      this.callback.b(NOT_LICENSED);
      break;
    case 4: // ERROR_SERVER_FAILURE
    case 5: // ERROR_OVER_QUOTA
    case ERROR_CONTACTING_SERVER:
      this.callback.b(RETRY);
      break;
    default: // not market managed, invalid package name, non-matching uid
      // Unknown codes pass through unchanged; for example, 3 reaches c as 3.
      this.callback.c(responseCode);
      break;
    }
  }
}
