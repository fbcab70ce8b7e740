/*
 * Receives the scan engine's callbacks and turns them into state on the held ScanActivity:
 * progress and malware counters, the current item, the list of flagged results and the map of
 * flagged packages. onScanStart resets the counters that the per-item callbacks advance and saves
 * the name that onScanEnd later reads, so a start call must come first. Each callback writes
 * activity fields and then posts a message code to activity.handler, so the handler side reads
 * values that are already updated.
 */
package com.WellaVik.mVaccine.b2b2c.activity;

import android.util.Log;

import com.WellaVik.mVaccine.b2b2c.util.CommonUtil;
import com.WellaVik.mVaccine.b2b2c.util.ExtraKeys;
import com.WellaVik.mVaccine.b2b2c.util.Global;
import com.WellaVik.mVaccine.b2b2c.util.ScanInfo;
import com.solrelia.smartmedic.OnScanListener;
import com.solrelia.smartmedic.VLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class ScanActivityListener implements OnScanListener {

	final ScanActivity activity;
	/**
	 * Name passed to the latest onScanStart; it stays null until that call.
	 */
	String currentName;

	/* 패키지 스캔 */
	@Override
	public void onScanStart(String name, int count) {

		if (Global.debug)
			Log.d(ScanActivity.TAG, ScanInfo.decode("") + name + ExtraKeys.decode("") + count + ScanInfo.decode(""));

		// A new start clears any earlier cancellation and zeroes every counter, so the totals are
		// per scan.
		activity.isScanning = true;
		activity.cancelled = false;
		currentName = name;
		// count is the total that progressCount is measured against.
		activity.progressTotal = count;
		activity.progressCount = 0;
		activity.malwareCount = 0;
		activity.repairedCount = 0;
		activity.currentItem = null;

		// One scan name starts a fresh result list and package map and posts message 0; the other
		// keeps earlier results, creates the list only if it is missing, and posts message 1.
		if (name.equals("")) {

			activity.resultList = new ArrayList<>();
			activity.infoMap = new HashMap<>();
			activity.handler.sendEmptyMessage(0);

		} else if (name.equals("")) {
			if (activity.resultList == null)
				activity.resultList = new ArrayList<>();

			activity.handler.sendEmptyMessage(1);
		}

	}

	@Override
	public void onPackageScore(String filename, float score) {
		activity.currentItem = filename;
		// Every scored file advances progress, whether or not it is flagged.
		activity.progressCount++;

		// 점수가 기준값을 넘으면 악성으로 기록
		if (score > 41.0F) {
			// The test is strict: a score of 41.0 is not flagged, while 41.5 increments
			// malwareCount.
			activity.malwareCount++;
			// A file already present as an infoMap key is counted again but gets no second list
			// entry; a null map skips this check.
			if (activity.infoMap == null || !activity.infoMap.containsKey(filename)) {
				Map resultMap = new HashMap<>();
				resultMap.put(ExtraKeys.decode(""), "");
				resultMap.put(ScanInfo.decode(""), filename);
				resultMap.put(ExtraKeys.decode(""), String.valueOf(score));
				resultMap.put(ScanInfo.decode(""), ExtraKeys.decode(""));

				activity.loadBaseInfo(resultMap);

				// resultList must exist here; each branch of onScanStart creates it.
				activity.resultList.add(resultMap);
				// The whole list is passed to the file writer after each new entry, not once at
				// the end.
				CommonUtil.localMapWritetoFile(activity.getApplicationContext(), activity.resultList, activity.packageLabel, false);
			}
		}
		// Message 1 is posted for every scored file, flagged or not.
		activity.handler.sendEmptyMessage(1);
	}

	@Override
	public void onScanResult(String packageName, String malwareInfo) {
		activity.currentItem = packageName;
		// Progress advances before the filters below, so system apps and empty results still count
		// toward progressCount.
		activity.progressCount++;

		boolean isSystem = CommonUtil.isSystemApp(activity.getApplicationContext().getPackageManager(), packageName);
		// System apps leave before logging, counting or recording, and no refresh message is
		// posted for them.
		if (isSystem)
			return;

		// When both values are null, the method also returns without a message.
		if (packageName == null && malwareInfo == null)
			return;

		VLog.d(ScanActivity.TAG, ExtraKeys.decode("") + packageName + ScanInfo.decode("") + malwareInfo
				+ ExtraKeys.decode(""));

		// A null or empty malwareInfo counts as a clean result, and only the refresh message
		// follows.
		if (malwareInfo != null && malwareInfo.length() > 0) {

			activity.malwareCount++;

			// When malwareInfo contains one decoded marker, the repair counter rises and a decoded
			// substring is removed before the text is stored.
			if (malwareInfo.contains(ScanInfo.decode(""))) {

				activity.repairedCount++;
				malwareInfo = malwareInfo.replace(ExtraKeys.decode(""), "");
			}

			// dbManager is static on ScanActivity, so this list is shared by all instances.
			if (!ScanActivity.dbManager.checkVList(packageName)) {
				ScanActivity.dbManager.insertVList("", packageName, malwareInfo, ScanInfo.decode(""));
			}

			// The second branch of onScanStart does not create infoMap, so it may still be null
			// here.
			if (activity.infoMap == null) activity.infoMap = new HashMap<>();
			// The package name is both key and value; only the key's presence matters to the
			// duplicate test in onPackageScore.
			activity.infoMap.put(packageName, packageName);
		}

		activity.handler.sendEmptyMessage(0);
	}

	@Override
	public void onScanEnd(String message) {

		if (Global.debug)
			Log.d(ScanActivity.TAG, ExtraKeys.decode("") + message);

		if (Global.debug)
			Log.d(ScanActivity.TAG, ScanInfo.decode("") + System.currentTimeMillis());

		// isScanning is cleared even for a cancelled scan.
		activity.isScanning = false;

		VLog.d(ScanActivity.TAG, ExtraKeys.decode("") + activity.cancelled + ScanInfo.decode("") + currentName);

		// A cancelled scan posts no completion message; for one scan name, message 97 goes out
		// only when skipAlert is false, and for the other it always goes out.
		if (!activity.cancelled) {
			if (currentName.equals("")) {
				if (!activity.skipAlert) {
					activity.handler.sendEmptyMessage(97);
				}
			} else if (currentName.equals("")) {
				activity.handler.sendEmptyMessage(97);
			}
		}
		// The engine is released at every end, whether the scan was cancelled or not.
		activity.scanner.destroySdk();
	}

	@Override
	public void onStatus(boolean cancelled) {
		// The cancelled argument is ignored, and every status change posts message 2.
		activity.handler.sendEmptyMessage(2);
	}

	ScanActivityListener(ScanActivity activity)
	{	super();
		this.activity = activity;
		currentName = null;
	}
}
