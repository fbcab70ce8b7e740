/*
 * Logs debug and error messages under one tag. String.valueOf turns a null message into "null".
 */
package com.nortevia.xecure.util;

import android.util.Log;

public class XSLog {
	private static final String TAG = "XecureSmart";

	public static void d(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}
}
