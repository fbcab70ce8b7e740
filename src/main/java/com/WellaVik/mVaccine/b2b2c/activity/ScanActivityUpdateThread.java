/*
 * Worker thread that resumes the held ScanActivity's scanner and logs this when Global.debug is
 * set; with no scanner it neither resumes nor logs.
 */
package com.WellaVik.mVaccine.b2b2c.activity;

import android.util.Log;

import com.WellaVik.mVaccine.b2b2c.util.ActionKeys;
import com.WellaVik.mVaccine.b2b2c.util.Global;

final class ScanActivityUpdateThread extends Thread {

	final ScanActivity activity;

	ScanActivityUpdateThread(ScanActivity activity)
	{	super();
		this.activity = activity; }

	@Override
	public void run()
	{	if (activity.scanner != null) {
			activity.scanner.resume();
			if (Global.debug)
				Log.d(ScanActivity.TAG, ActionKeys.decode(""));
		}
	}
}
