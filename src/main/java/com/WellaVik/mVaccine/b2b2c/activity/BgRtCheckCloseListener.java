/*
 * Dialog button handler that closes the dialog, sets result code 1200 on the held BgRtCheck with
 * plain setResult, and then finishes it, with no broadcast.
 */
package com.WellaVik.mVaccine.b2b2c.activity;

import android.content.DialogInterface;

final class BgRtCheckCloseListener implements DialogInterface.OnClickListener {

	final BgRtCheck check;

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		check.setResult(1200);
		check.finish();
	}

	BgRtCheckCloseListener(BgRtCheck check) {
		super();
		this.check = check;
	}
}
