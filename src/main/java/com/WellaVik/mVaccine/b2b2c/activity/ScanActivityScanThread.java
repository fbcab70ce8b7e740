/*
 * Runs the install and rooting checks for ScanActivity on a background thread, then starts the
 * package scan. It clears the issue flags, takes the shared rootLock and sets
 * CommonUtil.isRunFromScanActivity. It runs installCheck when either check is enabled and reports
 * failures and finish messages through the handler. Last it calls checkRootStatus and runScan,
 * then releases the lock and clears the flag.
 */
package com.WellaVik.mVaccine.b2b2c.activity;

import com.WellaVik.mVaccine.b2b2c.util.CommonUtil;

final class ScanActivityScanThread extends Thread {

	final ScanActivity activity;

	/* 설치 검사 */
	@Override
	public void run() {

		activity.detected = false;
		activity.installedIssue = false;
		activity.rootingIssue = false;

		// rootLock is static on ScanActivity, so a second scan thread waits here until the first
		// one unlocks after runScan.
		ScanActivity.rootLock.lock();
		CommonUtil.isRunFromScanActivity = true;

		// A specific target in extraValue takes priority over the general scanType.
		if (activity.extraValue != null) {
			activity.installCheck.setTarget(activity.extraValue);
		} else {
			activity.installCheck.setType(activity.scanType);
		}

		if (activity.checkInstalled || activity.checkRooting) {
			try {
				boolean update = activity.installCheck.runCheck();

				// Message 14 reports a failed check, but the results are still read below.
				if (!activity.installCheck.isOk()) {
					activity.handler.sendEmptyMessage(14);
				}

				// 의심어플 검사
				if (update && activity.checkInstalled && !activity.installCheck.isClean()) {
					// An issue flag is set only when runCheck returned true and the matching check
					// is enabled.
					activity.installedIssue = true;
				}

				// 루팅 검사 결과
				if (update && activity.checkRooting && !activity.installCheck.isRootClean()) {
					activity.rootingIssue = true;
				}

				if (activity.installedIssue || activity.rootingIssue) {
					activity.detected = true;
					// Any detected issue clears the shared dbManager list.
					ScanActivity.dbManager.deleteVList();
				}
			} catch (Exception e) {
				// A failing check is only printed; the flags keep whatever was set so far, and the
				// thread goes on.
				e.printStackTrace();
			}
		}

		// 검사 완료 후 전송
		if (activity.detected && activity.sendInfo) {
			CommonUtil.sendDeviceInfo(activity.getApplicationContext(), activity.callerName);
		}

		if (activity.showFinishMessage) {
			// Message 12 is posted first and message 11 one second later; an interrupt only cuts
			// the wait short.
			activity.handler.sendEmptyMessage(12);
			try {
				sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			activity.handler.sendEmptyMessage(11);
		}

		/* 루팅 결과 */
		try {
			activity.checkRootStatus();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The flags are cleared again, so runScan starts with all three set to false.
		activity.detected = false;
		activity.installedIssue = false;
		activity.rootingIssue = false;

		activity.runScan();

		ScanActivity.rootLock.unlock();
		CommonUtil.isRunFromScanActivity = false;
	}

	ScanActivityScanThread(ScanActivity activity)
	{	super();
		this.activity = activity; }
}
