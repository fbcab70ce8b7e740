/*
 * Dialog button handler that closes the dialog, sets result code 1210, marks userFinished,
 * finishes the activity and puts the scan state back to stop.
 */
package com.WellaVik.mVaccine.b2b2c.activity;

import android.content.DialogInterface;

final class BackgroundScanSuccessListener implements DialogInterface.OnClickListener {

	final BackgroundScanActivity activity;

	BackgroundScanSuccessListener(BackgroundScanActivity activity)
	{	super();
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		activity.setResult(1210);
		activity.userFinished = true;
		activity.finish();
		// scanState is static, so this stop state outlives the finished activity and other
		// instances see it.
		BackgroundScanActivity.scanState = BackgroundScanActivity.SCAN_STATE_STOP;
	}
}
