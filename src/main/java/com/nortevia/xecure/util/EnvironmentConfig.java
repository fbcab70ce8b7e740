package com.nortevia.xecure.util;

import android.content.SharedPreferences;

import com.nortevia.xecure.XApplication;

/** Which storages the certificate screens use, and the slide menu's buttons. Kept across starts. */
public class EnvironmentConfig {
	public static boolean mSDCardOnlyUse;
	public static boolean mAppDataOnlyUse;
	public static boolean mSDCardAppDataUse;

	/** 0 session, 1 cert mgr, 2 config, 3 about */
	public static int[] mSlideMenuButtons = { 0, 1, 2, 3 };

	static {
		SharedPreferences p = XCoreUtil.prefs();
		mSDCardOnlyUse = p.getBoolean("sdcard_only", false);
		mAppDataOnlyUse = p.getBoolean("appdata_only", false);
		mSDCardAppDataUse = p.getBoolean("sdcard_appdata", true);
	}

	public static void save() {
		XCoreUtil.prefs().edit().putBoolean("sdcard_only", mSDCardOnlyUse).putBoolean("appdata_only", mAppDataOnlyUse)
				.putBoolean("sdcard_appdata", mSDCardAppDataUse).commit();
	}
}
