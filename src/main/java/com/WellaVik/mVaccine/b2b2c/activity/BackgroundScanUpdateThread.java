/*
 * Worker thread that resumes the held activity's scanner off the caller's thread; when the scanner
 * is null it does nothing.
 */
package com.WellaVik.mVaccine.b2b2c.activity;

final class BackgroundScanUpdateThread extends Thread {

	final BackgroundScanActivity activity;

	BackgroundScanUpdateThread(BackgroundScanActivity activity)
	{	super();
		this.activity = activity;
	}

	@Override
	public void run()
	{	if (activity.scanner != null) {
			activity.scanner.resume();
		}
	}
}
