package com.nortevia.xecure;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;

/**
 * The SDK's application object. The host app declares its own (or none), so the context falls back
 * to the running process's application.
 */
public class XApplication extends Application {
	private static Context mContext;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
	}

	public static Context getContext() {
		return mContext != null ? mContext : ActivityThread.currentApplication();
	}
}
