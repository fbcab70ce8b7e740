/*
 * Dialog button handler that closes the dialog and sets dialogCancelled on host.activity, without
 * setting a result or finishing the activity.
 */
package com.WellaVik.mVaccine.b2b2c.activity;

import android.content.DialogInterface;

final class  ScanDialogCancelListener implements DialogInterface.OnClickListener{

	final ScanDialogHost host;

	ScanDialogCancelListener(ScanDialogHost host)
	{	super();
		this.host = host;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		host.activity.dialogCancelled = true;
	}
}
