/*
 * Dialog button handler for the background scan. It closes the dialog, sets result code 1220 on
 * the activity, and sets the shared static scanState to SCAN_STATE_CONTINUE.
 */
package com.WellaVik.mVaccine.b2b2c.activity;

import android.content.DialogInterface;

final class BackgroundScanResult1220Listener implements DialogInterface.OnClickListener {

	final BackgroundScanActivity activity;

	BackgroundScanResult1220Listener(BackgroundScanActivity activity)
	{	super();
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		// The result is set before scanState changes, so it is already in place when whatever is
		// waiting on scanState goes on.
		activity.setResult(1220);
		BackgroundScanActivity.scanState = BackgroundScanActivity.SCAN_STATE_CONTINUE;
	}
}
