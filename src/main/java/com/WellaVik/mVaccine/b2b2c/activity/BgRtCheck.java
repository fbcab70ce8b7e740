package com.WellaVik.mVaccine.b2b2c.activity;

import android.app.Activity;

import com.WellaVik.mVaccine.b2b2c.util.ScanNotifier;

/** 백그라운드 루팅 확인 화면: 결과를 설정하고 방송한다. */
public class BgRtCheck extends Activity {

	void SetResultAndBroadcasting(int result) {
		setResult(result);
		ScanNotifier.broadcastDetection(this, result);
	}
}
