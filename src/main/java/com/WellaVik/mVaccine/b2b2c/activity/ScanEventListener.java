/*
 * Receives engine callbacks during a background scan and copies progress into the activity's
 * fields. It stores each qualifying detection through the shared dbManager. When the scan ends it
 * clears scanRunning and sends code 97 to the activity's handler. onStatus does nothing.
 */
package com.WellaVik.mVaccine.b2b2c.activity;

import com.WellaVik.mVaccine.b2b2c.util.CommonUtil;
import com.WellaVik.mVaccine.b2b2c.util.ScanInfo;
import com.solrelia.smartmedic.OnScanListener;

/** BackgroundScanActivity 의 검사 진행/결과 수신: 탐지 앱을 VList 에 넣고 끝나면 97. */
final class ScanEventListener implements OnScanListener {

	final BackgroundScanActivity activity;

	ScanEventListener(BackgroundScanActivity activity)
	{	super();
		this.activity = activity;
	}

	@Override
	public void onScanStart(String name, int count) {
		// Resets the counters for a new scan. Both progressTotal and totalCount take the engine's
		// item count.
		activity.scanRunning = true;
		activity.label = name;
		activity.progressTotal = count;
		activity.totalCount = count;
		activity.progressCount = 0;
	}

	@Override
	public void onPackageScore(String filename, float score) {
		activity.label = filename;
		// Scores and results each count as one progress step, so progressCount grows once per
		// callback of either kind.
		activity.progressCount++;
	}

	@Override
	public void onScanResult(String packageName, String malwareInfo) {
		activity.label = packageName;
		activity.progressCount++;
		// A package is recorded only when the engine gave non-empty malware info, the package is
		// not a system app, and it is not already in VList. A second report for the same package
		// adds no duplicate row.
		if (malwareInfo != null && malwareInfo.length() > 0
				&& !CommonUtil.isSystemApp(activity.getPackageManager(), packageName)
				&& !BackgroundScanActivity.dbManager.checkVList(packageName)) {
			BackgroundScanActivity.dbManager.insertVList("", packageName, malwareInfo, ScanInfo.decode(""));
		}
	}

	@Override
	public void onScanEnd(String message) {
		activity.scanRunning = false;
		// scanRunning is cleared before 97 is sent, so the handler sees the scan as stopped.
		activity.handler.sendEmptyMessage(97);
	}

	@Override
	public void onStatus(boolean cancelled) {
	}
}
