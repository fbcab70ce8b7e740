/*
 * Dialog button handler that closes the dialog and then opens the result log through the
 * background scan activity's startResultLog.
 */
package com.WellaVik.mVaccine.b2b2c.activity;

import android.content.DialogInterface;

final class ScanDialogOkListener implements DialogInterface.OnClickListener {

	final BackgroundScanActivity activity;

	ScanDialogOkListener(BackgroundScanActivity activity)
	{	super();
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		activity.startResultLog();
	}
}
