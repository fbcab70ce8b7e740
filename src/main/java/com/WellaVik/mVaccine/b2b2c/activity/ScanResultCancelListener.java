/*
 * Dialog button handler that closes the dialog and finishes the background scan activity with
 * result 1100.
 */
package com.WellaVik.mVaccine.b2b2c.activity;

import android.content.DialogInterface;

final class ScanResultCancelListener implements DialogInterface.OnClickListener {

	final BackgroundScanActivity activity;

	ScanResultCancelListener(BackgroundScanActivity activity)
	{	super();
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		activity.setResult(1100);
		activity.finish();
	}
}
