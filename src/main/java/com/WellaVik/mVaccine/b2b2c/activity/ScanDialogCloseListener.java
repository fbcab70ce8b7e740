/*
 * Handles two kinds of click. As a dialog button it closes the dialog, sets result 1240 and
 * finishes host.activity. As a view click it marks dialogClosed and dismisses the dialog held in
 * the activity's field.
 */
package com.WellaVik.mVaccine.b2b2c.activity;

import android.content.DialogInterface;
import android.view.View;

final class ScanDialogCloseListener implements DialogInterface.OnClickListener, View.OnClickListener {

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

	@Override
	public void onClick(View view) {
		this.host.activity.dialogClosed = true;
		this.host.activity.dialog.dismiss();
		// Clearing the field drops the activity's reference to the dismissed dialog.
		this.host.activity.dialog = null;
	}
}
