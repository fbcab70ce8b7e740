package com.WellaVik.mVaccine.b2b2c.activity;

import android.content.DialogInterface;

final class ScanDialogCloseListener implements DialogInterface.OnClickListener {

	final ScanDialogHost host;

	ScanDialogCloseListener(ScanDialogHost host)
	{	super();
		this.host = host;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		host.activity.setResult(1240);
		host.activity.finish();
	}
}
