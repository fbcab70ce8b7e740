/*
 * Dialog button handler that dismisses the activity's stopDialog rather than the clicked dialog,
 * then starts a BackgroundScanUpdateThread so the scanner resumes off the calling thread.
 */
package com.WellaVik.mVaccine.b2b2c.activity;

import android.content.DialogInterface;

final class BackgroundScanRescanListener implements DialogInterface.OnClickListener {

	final BackgroundScanActivity activity;

	BackgroundScanRescanListener(BackgroundScanActivity activity)
	{	super();
		this.activity = activity; }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.stopDialog.dismiss();
		new BackgroundScanUpdateThread(activity).start(); }
}
