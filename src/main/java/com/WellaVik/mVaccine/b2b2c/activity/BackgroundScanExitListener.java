/*
 * Dialog button handler that records result 1200 through setResultAndBroadcasting before it closes
 * the dialog, then finishes the BackgroundScan and calls its onExit.
 */
package com.WellaVik.mVaccine.b2b2c.activity;

import android.content.DialogInterface;

final class BackgroundScanExitListener implements DialogInterface.OnClickListener {
	
	final BackgroundScan scan;
	
	BackgroundScanExitListener(BackgroundScan scan)
	{	super();
		this.scan = scan; }

	@Override
	public void onClick(DialogInterface dialog, int which)
	{	scan.setResultAndBroadcasting(1200);
		dialog.dismiss();
		scan.finish();
		scan.onExit();
	}
}
