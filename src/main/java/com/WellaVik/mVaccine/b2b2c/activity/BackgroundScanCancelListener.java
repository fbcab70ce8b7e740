/*
 * Dialog button handler for the background scan. It closes the dialog and sets the shared static
 * scanState to SCAN_STATE_CONTINUE, without setting any activity result.
 */
package com.WellaVik.mVaccine.b2b2c.activity;

import android.content.DialogInterface;

final class BackgroundScanCancelListener implements DialogInterface.OnClickListener {

	final BackgroundScanActivity activity;

	BackgroundScanCancelListener(BackgroundScanActivity activity)
	{	super();
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		BackgroundScanActivity.scanState = BackgroundScanActivity.SCAN_STATE_CONTINUE;
	}
}
