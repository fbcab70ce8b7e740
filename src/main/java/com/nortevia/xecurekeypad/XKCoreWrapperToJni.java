package com.nortevia.xecurekeypad;

import android.content.Context;

/**
 * Library set-up and release. The keypad engine is Java (XKCoreWrapper); no native code.
 */
public class XKCoreWrapperToJni {

	private static Context mContext = null;

	public static void initializeLibrary(Context context) {
		mContext = context.getApplicationContext();
	}

	public static void releaseLibrary() {
		mContext = null;
	}

	public static boolean isInitialized() {
		return mContext != null;
	}
}
