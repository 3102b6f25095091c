/*
 * Gives every class one set of static calls that write to the platform log under the same tag.
 */
package com.gmail.mjm4456.vpncilla;

import android.util.Log;

// the app's log, handed on to android.util.Log under one tag
class Logger {
	private static final String TAG = "VpnCilla";

	static void logDebug(String message) {
		Log.d(TAG, message);
	}
	static void logInfo(String message) {
		Log.i(TAG, message);
	}
	static void logWarning(String message) {
		Log.w(TAG, message);
	}
	static void logError(String message) {
		Log.e(TAG, message);
	}
	/**
	 * Logs the message together with the throwable's stack trace at error level.
	 */
	static void logException(String message, Throwable e) {
		Log.e(TAG, message, e);
	}
}
