package com.WellaVik.mVaccine.b2b2c.activity;

import android.content.DialogInterface;

final class EngineErrorListener implements DialogInterface.OnClickListener {

	final BackgroundScanActivity activity;

	EngineErrorListener(BackgroundScanActivity activity)
	{	super();
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		activity.setResult(1240);
		activity.userFinished = true;
		activity.finish();
	}
}
