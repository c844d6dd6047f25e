/*
 * Sends SDK messages to Android's log at four levels, all under one fixed tag; the class cannot be
 * instantiated.
 */
package com.synera.api.logging;

import android.util.Log;

/**
 * The SDK's log, under one tag. Messages are often exception messages, which may be null, and Log
 * refuses a null message, so they go through String.valueOf.
 */
public final class LDLog {
	private static final String TAG = "com.synera.api";

	private LDLog() {
	}

	public static void v(String msg) {
		// String.valueOf turns a null message into the text "null".
		Log.v(TAG, String.valueOf(msg));
	}

	public static void d(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void w(String msg) {
		Log.w(TAG, String.valueOf(msg));
	}

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}
}
