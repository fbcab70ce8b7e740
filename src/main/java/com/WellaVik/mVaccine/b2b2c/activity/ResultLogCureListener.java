/*
 * Click handler that forwards every click on its view to cureApp on the held ResultLogActivity.
 */
package com.WellaVik.mVaccine.b2b2c.activity;

import android.view.View;

final class ResultLogCureListener implements View.OnClickListener {

	final ResultLogActivity activity;

	ResultLogCureListener(ResultLogActivity activity)
	{	super();
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.cureApp();
	}
}
