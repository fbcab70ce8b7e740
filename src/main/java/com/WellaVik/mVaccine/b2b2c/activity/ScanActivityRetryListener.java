/*
 * Dialog button handler that dismisses the activity's alertDialog, cancels the scanner if there is
 * one, marks the scan cancelled and posts message 16.
 */
package com.WellaVik.mVaccine.b2b2c.activity;

import android.content.DialogInterface;

final class ScanActivityRetryListener implements DialogInterface.OnClickListener {

	final ScanActivity activity;

	ScanActivityRetryListener(ScanActivity activity)
	{	super();
		this.activity = activity; }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.alertDialog.dismiss();
		if (activity.scanner != null) {
			activity.scanner.cancelScan();
		}
		// This flag makes ScanActivityListener.onScanEnd skip its completion message.
		activity.cancelled = true;
		activity.handler.sendEmptyMessage(16); }
}
