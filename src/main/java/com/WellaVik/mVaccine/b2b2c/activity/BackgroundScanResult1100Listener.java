/*
 * Dialog button handler that records result 1100 through setResultAndBroadcasting and finishes the
 * BackgroundScan, without dismissing the dialog first.
 */
package com.WellaVik.mVaccine.b2b2c.activity;

import android.content.DialogInterface;

final class BackgroundScanResult1100Listener implements DialogInterface.OnClickListener {
	
	final BackgroundScan scan;
	
	BackgroundScanResult1100Listener(BackgroundScan scan)
	{	super();
		this.scan = scan; }

	@Override
	public void onClick(DialogInterface dialog, int which)
	{	scan.setResultAndBroadcasting(1100);
		scan.finish();
	}
}
