/*
 * Result screen. It lists the saved detections, can ask the system to uninstall the rows marked
 * for removal, and can post a notification. The intent extras supply the package text for the
 * notification and a flag that opens the notify dialog at start. cureApp finishes the screen with
 * a result, and runResultLogNotification builds the notification.
 */
package com.WellaVik.mVaccine.b2b2c.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ListView;

import com.WellaVik.mVaccine.b2b2c.util.CommonUtil;
import com.WellaVik.mVaccine.b2b2c.util.ExtraKeys;
import com.WellaVik.mVaccine.b2b2c.util.Global;
import com.WellaVik.mVaccine.b2b2c.util.NotificationHelper;
import com.WellaVik.mVaccine.b2b2c.util.ScanInfo;

import kr.go.pelraro.nip.android.R;

/** 검사 결과 화면: 탐지된 앱 목록, 선택한 앱 치료(삭제 요청), 결과 알림. */
public class ResultLogActivity extends Activity {

	AlertDialog notifyDialog;
	/**
	 * logPackage keeps "" unless the intent carries the string extra. That value becomes the
	 * notification text.
	 */
	String logPackage = "", lastLogPackage = "";
	boolean notifyEnabled;
	ResultListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vaccine_result_log);
		String extra = getIntent().getStringExtra(ScanInfo.decode(""));
		if (extra != null) logPackage = extra;
		notifyEnabled = getIntent().getBooleanExtra(ExtraKeys.decode(""), false);
		// The list is read from the saved file once, in onCreate. Later changes to the file do not
		// show until the screen is created again.
		adapter = new ResultListAdapter(CommonUtil.localMapReadtoFile(this));
		((ListView) findViewById(R.id.vaccine_result_list)).setAdapter(adapter);
		findViewById(R.id.vaccine_result_cure).setOnClickListener(new ResultLogCureListener(this));
		notifyDialog = new AlertDialog.Builder(this).setMessage(R.string.vaccine_notify)
				.setPositiveButton(android.R.string.ok, new ResultLogNotifyListener(this)).create();
		// The notify dialog is always built but only shown when the boolean extra is true. Its OK
		// button is wired to ResultLogNotifyListener.
		if (notifyEnabled) notifyDialog.show();
	}

	// 선택한 앱마다 삭제를 요청한다.
	void cureApp() {
		// Each row whose flag entry equals the marker value starts its own ACTION_DELETE activity
		// with a package: URI, so three marked rows open three uninstall prompts.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (ScanInfo.decode("").equals(adapter.getItem(i).get(ExtraKeys.decode("")))) {
				startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + adapter.getItem(i).get(ScanInfo.decode("")))));
			}
		}
		// The result depends only on whether the list had rows, not on how many were removed. Any
		// row gives 1100 and an empty list gives 1000.
		setResult(adapter.getCount() > 0 ? 1100 : 1000);
		finish();
	}

	// 탐지 결과를 알림으로 남긴다.
	void runResultLogNotification() {
		lastLogPackage = logPackage;
		// FLAG_IMMUTABLE is required for PendingIntents on recent Android targets. Tapping the
		// notification reopens this screen with no extras.
		PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, ResultLogActivity.class), PendingIntent.FLAG_IMMUTABLE);
		String title = getString(R.string.vaccine_notify);
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(Global.MESSAGE_ID1,
				NotificationHelper.buildNotification(this, pi, title, title, logPackage, R.drawable.vaccine_icon, true, false));
	}
}
