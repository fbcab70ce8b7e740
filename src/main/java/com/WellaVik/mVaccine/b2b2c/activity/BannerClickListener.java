/*
 * Click handler for a banner view. It passes the banner ScanInfo's signature value to
 * CommonUtil.launchWebpage as the page to open, using the background scan activity as context.
 */
package com.WellaVik.mVaccine.b2b2c.activity;

import android.view.View;

import com.WellaVik.mVaccine.b2b2c.util.CommonUtil;
import com.WellaVik.mVaccine.b2b2c.util.ScanInfo;

final class BannerClickListener implements View.OnClickListener {

	final BackgroundScanActivity activity;
	final ScanInfo banner;

	BannerClickListener(BackgroundScanActivity activity, ScanInfo banner)
	{	super();
		this.activity = activity;
		this.banner = banner;
	}

	@Override
	public void onClick(View v) {
		CommonUtil.launchWebpage(activity, banner.getSignature());
	}
}
