package com.nortevia.xecure;

/**
 * The core object TBrowser hands to its page as the "XecureWeb" JavaScript interface.
 */
public class XecureSmart {
	/** 기본 저장매체 (SDCard) */
	public static int mDefaultMediaID = 101;

	private static XecureSmart mInstance;

	public static synchronized XecureSmart getInstance() {
		if (mInstance == null)
			mInstance = new XecureSmart();
		return mInstance;
	}
}
