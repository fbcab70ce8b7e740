/*
 * Dialog button handler that closes the dialog, sets result 1210, finishes host.activity and then
 * sets its scanState to 2.
 */
package com.WellaVik.mVaccine.b2b2c.activity;

import android.content.DialogInterface;

final class ScanDialogResult1210Listener implements DialogInterface.OnClickListener {

	final ScanDialogHost host;

	ScanDialogResult1210Listener(ScanDialogHost host)
	{	super();
		this.host = host;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		host.activity.setResult(1210);
		host.activity.finish();
		host.activity.scanState = 2;
	}
}
