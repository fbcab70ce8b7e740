/*
 * Dialog button handler that closes the dialog, sets result 1220 both with setResult and through
 * SetResultAndBroadcasting on the held BgRtCheck, and then finishes it.
 */
package com.WellaVik.mVaccine.b2b2c.activity;

import android.content.DialogInterface;

final class BgRtCheckResultListener implements DialogInterface.OnClickListener {

	final BgRtCheck check;

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		check.setResult(1220);
		check.SetResultAndBroadcasting(1220);
		check.finish();
	}

	BgRtCheckResultListener(BgRtCheck check){
		super();
		this.check = check;
	}
}
