/*
 * Dialog button handler that dismisses the activity's notifyDialog and may then start
 * runResultLogNotification, depending on logPackage, notifyEnabled and lastLogPackage.
 */
package com.WellaVik.mVaccine.b2b2c.activity;

import android.content.DialogInterface;

import com.WellaVik.mVaccine.b2b2c.util.ActionKeys;
import com.WellaVik.mVaccine.b2b2c.util.StringCodec;

final class ResultLogNotifyListener implements DialogInterface.OnClickListener {

	final ResultLogActivity activity;

	ResultLogNotifyListener(ResultLogActivity activity)
	{	super();
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.notifyDialog.dismiss();
		// The notification runs when logPackage matches the decoded name ignoring case while
		// notifyEnabled is set, or whenever lastLogPackage differs from the other decoded value.
		if ((activity.logPackage.equalsIgnoreCase(StringCodec.xorDecode("")) && activity.notifyEnabled)
				|| !ActionKeys.decode("").equals(activity.lastLogPackage)) {
			activity.runResultLogNotification();
		}
	}
}
