/*
 * Dialog button handler that closes the dialog, sets result code 1200 on host.activity and
 * finishes it, without marking any scan state.
 */
package com.WellaVik.mVaccine.b2b2c.activity;

import android.content.DialogInterface;

final class ScanDialogResult1200Listener implements DialogInterface.OnClickListener {

	final ScanDialogHost host;

	ScanDialogResult1200Listener(ScanDialogHost host)
	{	super();
		this.host = host;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		host.activity.setResult(1200);
		host.activity.finish();
	}
}
