/*
 * Writes debug-level log lines only when Constants.debug is set, tagging them with VLog's class
 * name when no tag is given.
 */
package com.solrelia.smartmedic;

import android.util.Log;

import com.solrelia.smartmedic.core.Constants;

public final class VLog {
	public static void log(String tag, String msg) {
		if (Constants.debug) {
			Log.d(tag == null ? VLog.class.getSimpleName() : tag, String.valueOf(msg));
		}
	}

	public static void d(String tag, String msg) {
		log(tag, msg);
	}
}
