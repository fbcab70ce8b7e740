/*
 * Dialog button handler that closes the dialog, records result code 1250 through
 * setResultAndBroadcasting on the held BackgroundScan, and then finishes that BackgroundScan.
 */
package com.WellaVik.mVaccine.b2b2c.activity;

import android.content.DialogInterface;

final class BackgroundScanDismissBroadcastListener implements DialogInterface.OnClickListener {

	final BackgroundScan scan;

	BackgroundScanDismissBroadcastListener(BackgroundScan scan)
	{	super();
		this.scan = scan;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{	dialog.dismiss();
		scan.setResultAndBroadcasting(1250);
		scan.finish();
	}
}
