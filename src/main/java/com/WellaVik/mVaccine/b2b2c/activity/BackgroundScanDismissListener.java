/*
 * Dialog button handler that passes every click to exitScan on the held BackgroundScanActivity;
 * unlike its sibling handlers, it does not dismiss the dialog itself.
 */
package com.WellaVik.mVaccine.b2b2c.activity;

import android.content.DialogInterface;

final class BackgroundScanDismissListener implements DialogInterface.OnClickListener {

	final BackgroundScanActivity activity;

	BackgroundScanDismissListener(BackgroundScanActivity activity)
	{	super();
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.exitScan();
	}

}
