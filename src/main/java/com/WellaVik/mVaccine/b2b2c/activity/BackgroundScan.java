/*
 * Shows a dialog that cannot be cancelled. Its message comes from a string extra on the launching
 * intent, and its buttons depend on an int result-code extra. Each button is wired to a listener
 * built with this activity. The package-private helpers below let same-package code set and
 * broadcast a result, close the task's activities, or start a new background scan.
 */
package com.WellaVik.mVaccine.b2b2c.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.WellaVik.mVaccine.b2b2c.util.ActionKeys;
import com.WellaVik.mVaccine.b2b2c.util.DebugLog;
import com.WellaVik.mVaccine.b2b2c.util.ScanNotifier;

/**
 * 백그라운드 검사 결과/루팅 안내: BackgroundScanActivity 가 끝났거나 뒤에 있을 때 결과를 보여주고,
 * 결과를 설정·방송하며 BackgroundScanActivity.scanState 를 풀어준다.
 */
public class BackgroundScan extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the extra is absent the code is 1100. That value matches none of the cases below,
		// so it falls into the last branch and gets the 1100 listener.
		int result = getIntent().getIntExtra(DebugLog.xorDecode(""), 1100);
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(getIntent().getStringExtra(ActionKeys.lookupString("")))
				.setCancelable(false);
		// Codes 1200 and 1240 get a single exit button. Code 1210 offers retry or finish. Code
		// 1220 offers only finish, and 1250 a dismiss-and-broadcast button.
		if (result == 1200 || result == 1240) {
			builder.setPositiveButton(android.R.string.ok, new BackgroundScanExitListener(this));
		} else if (result == 1210) {
			builder.setPositiveButton(android.R.string.ok, new BackgroundScanRetryListener(this))
					.setNegativeButton(android.R.string.cancel, new BackgroundScanFinishListener(this));
		} else if (result == 1220) {
			builder.setPositiveButton(android.R.string.ok, new BackgroundScanFinishListener(this));
		} else if (result == 1250) {
			builder.setPositiveButton(android.R.string.ok, new BackgroundScanDismissBroadcastListener(this));
		} else {
			builder.setPositiveButton(android.R.string.ok, new BackgroundScanResult1100Listener(this));
		}
		builder.show();
	}

	void setResultAndBroadcasting(int result) {
		// Sets the activity result first and then broadcasts the same code, so a caller waiting
		// for the result and any broadcast receiver see the same value.
		setResult(result);
		ScanNotifier.broadcastDetection(this, result);
	}

	void onExit() {
		// finishAffinity closes this activity and every activity below it in the current task that
		// shares its affinity, not only this dialog screen.
		finishAffinity();
	}

	void restartScan() {
		// FLAG_ACTIVITY_NEW_TASK starts the scan screen in a task of its own instead of stacking
		// it on this one.
		startActivity(new Intent(this, BackgroundScanActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
