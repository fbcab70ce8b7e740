/*
 * Receives a scan's progress: its start with a path and total, each path's result, the final
 * result, a status flag and per-package scores.
 */
package com.solrelia.smartmedic;

/**
 * Callbacks of a scan (SmartMedicScanner).
 */
public interface OnScanListener {
	public void onScanStart(String path, int total);

	public void onScanResult(String path, String result);

	public void onScanEnd(String result);

	public void onStatus(boolean ok);

	public void onPackageScore(String packageName, float score);
}
