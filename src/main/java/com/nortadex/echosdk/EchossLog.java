/*
 * Sends the SDK's debug messages to logcat. Every overload checks EchossManager.debugMode on each
 * call, so changing the flag takes effect at once for all later messages.
 */
package com.nortadex.echosdk;

import android.util.Log;

/**
 * The SDK's debug log: writes to android.util.Log only while EchossManager.debugMode is true.
 */
public class EchossLog {

	private static final String TAG = "echosdk";

	public static void d(String msg) {
		d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		if (EchossManager.debugMode) Log.d(tag, msg);
	}

	public static void d(String tag, String msg, Throwable e) {
		if (EchossManager.debugMode) Log.d(tag, msg, e);
	}
}
