package com.nortevia.xecure.util;

import android.content.SharedPreferences;

import com.nortevia.xecure.XApplication;

/** Which storages the certificate screens use, and the slide menu's buttons. Kept across starts. */
public class EnvironmentConfig {
	public static boolean mSDCardOnlyUse;
	public static boolean mAppDataOnlyUse;
	public static boolean mSDCardAppDataUse;

	/** 0 session, 1 cert mgr, 2 config, 3 about, 10 copy from PC, 11 simple copy, 13 export to / 14 import from the yessign app */
	public static int[] mSlideMenuButtons = { 0, 1, 2, 3, 10, 11, 13, 14 };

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
