/*
 * Dialog button handler that closes the dialog, sets result code 1200, marks userFinished and then
 * finishes the held BackgroundScanActivity, matching BackgroundScanErrorListener step for step.
 */
package com.WellaVik.mVaccine.b2b2c.activity;

import android.content.DialogInterface;

final class BackgroundScanResult1200Listener implements DialogInterface.OnClickListener {

	final BackgroundScanActivity activity;

	BackgroundScanResult1200Listener(BackgroundScanActivity activity)
	{	super();
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		activity.setResult(1200);
		activity.userFinished = true;
		activity.finish();
	}
}
