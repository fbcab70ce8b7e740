/*
 * Worker thread that runs one background scan preparation and start under the shared static lock.
 */
package com.WellaVik.mVaccine.b2b2c.activity;

import com.WellaVik.mVaccine.b2b2c.util.CommonUtil;

final class ScanWorkerThread extends Thread {

	final BackgroundScanActivity activity;

	ScanWorkerThread(BackgroundScanActivity activity)
	{	super();
		this.activity = activity;
	}

	@Override
	public void run()
	{	BackgroundScanActivity.lock.lock();
		CommonUtil.isRunFromBackgroundScanActivity = true;
		try {
			activity.releaseChecks(BackgroundScanActivity.CODE_102);
			// The scanner only starts when runPrepareScan reports success. A false return simply
			// ends the thread.
			if (BackgroundScanActivity.runPrepareScan(activity, false)) {
				activity.startScanner();
			}
		} finally {
			CommonUtil.isRunFromBackgroundScanActivity = false;
			BackgroundScanActivity.lock.unlock();
		}
	}
}
