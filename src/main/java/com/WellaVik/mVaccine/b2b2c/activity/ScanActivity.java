/*
 * Drives a scan screen: onCreate reads launch-intent options into fields, then either records one
 * package in the database list and posts message 97, or starts a scan thread. runScan builds the
 * scanner, may run a rooting check, waits on scanState until that check is settled, then starts,
 * resumes or rescans. checkRootStatus, run under a shared lock, reports update and engine checks
 * the same way. Outcomes reach the UI only as numeric messages to the shared handler. Layouts and
 * views are found by resource name through getResourceId, and ResultLogActivity's result code is
 * passed back to this activity's caller.
 */
package com.WellaVik.mVaccine.b2b2c.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.WellaVik.mVaccine.b2b2c.util.CommonUtil;
import com.WellaVik.mVaccine.b2b2c.util.DBManager;
import com.WellaVik.mVaccine.b2b2c.util.DebugLog;
import com.WellaVik.mVaccine.b2b2c.util.Global;
import com.WellaVik.mVaccine.b2b2c.util.ProgressWheel;
import com.text.strings.codec.ReceiverStrings;
import com.solrelia.smartmedic.ManagerController;
import com.solrelia.smartmedic.NetworkNotAvailableException;
import com.solrelia.smartmedic.SmartMedic;
import com.solrelia.smartmedic.SmartMedicUpdater;
import com.solrelia.smartmedic.VLog;
import com.solrelia.smartmedic.core.SmartMedicJni;
import com.solrelia.smartmedic.core.SmartMedicScannerImpl;
import com.solrelia.smartmedic.core.SmartMedicUpdaterImpl;
import com.solrelia.smartmedic.core.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public final class ScanActivity extends Activity {
	/**
	 * Static, so it is created by the first onCreate that finds it null and reused by later
	 * instances; onDestroy closes it.
	 */
	static DBManager dbManager = null;
	TextView textView1;
	TextView textView2;
	TextView textView3;
	TextView textView4;
	ProgressWheel progressWheel;

	AlertDialog alertDialog;
	ProgressDialog progressDialog;

	SmartMedicUpdater updater = null;
	final InstallCheck installCheck = new InstallCheck(this);
	SmartMedicScannerImpl scanner;

	/**
	 * States of the rooting check in runScan: PENDING keeps its polling loop waiting, OK lets the
	 * scan go on, FAILED makes runScan return without scanning.
	 */
	private static final int STATE_PENDING = 0;
	private static final int STATE_OK = 1;
	private static final int STATE_FAILED = 2;

	/**
	 * Request code for ResultLogActivity; onActivityResult acts only on results that carry it.
	 */
	public final static int REQUEST_RESULT = 0x309;
	boolean checkEngine, useEngine, checkUpdateNeeded;
	private boolean rootingEnabled, autoRootCheck;

	String callerName = "", callerPackage = "";
	private int checkSuFileMode;
	int scanType = 1;
	int resultStatus = 0;
	String resultPath;
	boolean debugMode = false, keepResult, showResultFlag = false, forceUpdate = false;
	private boolean showToast = true, showWarning = true;
	private boolean startedFromBackground, pendingFlag;
	boolean startScanNow, stopAfterScan, hideStopButton = false, forceAllScan;
	private boolean forceRoot = false, scanAllMode = false, quickScanMode = false, deepScan;
	private boolean silentMode, showResultPage;
	boolean rootingResult = false, scanAllResult = false, quickScanResult = false, exitRequested = false, pendingRestart = false;
	boolean updateNeeded = false, updateRequested = false, cancelOnExit = false;
	long scanStartTime;

	private AlertDialog rootDialog;
	private boolean showRootingDialog;

	private AlertDialog infoDialog;
	private int scanOption = 1;

	boolean fromService = false;

	static String TAG = "";

	static ReentrantLock rootLock = new ReentrantLock();

	int progressTotal, progressCount, unusedCount, spareCount;

	private int delayExit = 0;
	private boolean showAlert = true;
	private boolean useRmControl = false;
	Button stopButton;

	/**
	 * Polled by runScan on its calling thread; runScan resets it to PENDING before each rooting
	 * check, and only OK or FAILED ends the wait.
	 */
	int scanState = STATE_PENDING;

	boolean dualEngine = false;

	/**
	 * Set by showExitDialog; while true, the dual-engine wait in runScan keeps polling and never
	 * resumes the scanner.
	 */
	boolean stopRequested = false;

	private String packageName;
	String unusedPath = "";
	String unusedName = "";
	String extraText;
	private String sourcePath, appName;
	String extraValue = "";
	String defaultKey = "", rootingAppName = "";

	private String filePath = "";

	Map infoMap;
	ArrayList itemList;

	Dialog dialog = null;
	TextView dialogText = null;
	Button dialogButton = null;

	boolean isScanning, cancelled, skipAlert, isPaused, detected, installedIssue, rootingIssue, checkInstalled, checkRooting, sendInfo, showFinishMessage, dialogCancelled, dialogClosed;
	int malwareCount, repairedCount;
	String currentItem, packageLabel = "";
	ArrayList resultList;

	/**
	 * Reads a class-path resource, with a fixed prefix added to resourceName, and wraps the stream
	 * in a BitmapDrawable.
	 */
	public static Drawable loadDrawable(Class<?> clazz, String resourceName) {
		InputStream is = clazz.getResourceAsStream(DebugLog.xorDecode("") + resourceName);
		return new BitmapDrawable(is);
	}

	/**
	 * Only the first three labels get text from string resources; textView4 keeps whatever the
	 * layout gives it.
	 */
	private void updateLabels() {
		textView1.setText(getString(getResourceId(ReceiverStrings.decrypt(""), DebugLog.xorDecode(""))));
		textView2.setText(getString(getResourceId(ReceiverStrings.decrypt(""), DebugLog.xorDecode(""))));
		textView3.setText(getString(getResourceId(ReceiverStrings.decrypt(""), DebugLog.xorDecode(""))));
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Orientation comes from the system resources' configuration, and only portrait or
		// landscape selects a layout here.
		Configuration config = Resources.getSystem().getConfiguration();

		// Check orientation and set layout
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			setContentView(getResourceId(ReceiverStrings.decrypt(""), DebugLog.xorDecode("")));

		} else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(getResourceId(ReceiverStrings.decrypt(""), DebugLog.xorDecode("")));
		}

		if (dbManager == null)
			dbManager = DBManager.getInstance(getApplicationContext(), ReceiverStrings.decrypt(""), null, 1);
		// The list is cleared on every creation, so entries added below belong only to this run.
		dbManager.deleteVList();

		CommonUtil.isRunFgOrBg = true;

		Intent intent = getIntent();
		showAlert = intent.getBooleanExtra(DebugLog.xorDecode(""), true);
		SmartMedic.showAlert = showAlert;

		// An init failure is only printed; the native-library check right after decides whether
		// the activity can go on.
		try {
			SmartMedic.init(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Without the native library nothing can scan, so the caller gets result code 1000, the
		// same code used below when a scan is already running.
		if (!SmartMedicJni.loaded) {
			setResult(1000);

			finish();

			return;
		}

		if (Global.debug)
			DeviceInfo();

		// Created before the options are read because setUpdateUrl below needs it.
		updater = new SmartMedicUpdaterImpl(this);

		stopButton = (Button) findViewById(getResourceId(ReceiverStrings.decrypt(""), DebugLog.xorDecode("")));
		stopButton.setEnabled(false);
		stopButton.setFocusable(false);
		stopButton.setClickable(false);
		stopButton.setSoundEffectsEnabled(false);
		// The button starts disabled, unfocusable and silent, so ScanStartListener fires only
		// after other code enables it.
		stopButton.setOnClickListener(new ScanStartListener(this));

		textView1 = (TextView) findViewById(getResourceId(ReceiverStrings.decrypt(""), DebugLog.xorDecode("")));
		textView2 = (TextView) findViewById(getResourceId(ReceiverStrings.decrypt(""), DebugLog.xorDecode("")));
		textView3 = (TextView) findViewById(getResourceId(ReceiverStrings.decrypt(""), DebugLog.xorDecode("")));
		textView4 = (TextView) findViewById(getResourceId(ReceiverStrings.decrypt(""), DebugLog.xorDecode("")));

		// Each boolean and int option falls back to the default given here when the extra is
		// absent; string extras come back null instead, which resultPath handles below while
		// callerPackage, callerName and extraValue may stay null.
		startedFromBackground = intent.getBooleanExtra(ReceiverStrings.decrypt(""), false);
		rootingEnabled = intent.getBooleanExtra(DebugLog.xorDecode(""), true);
		checkEngine = intent.getBooleanExtra(ReceiverStrings.decrypt(""), true);
		checkUpdateNeeded = intent.getBooleanExtra(DebugLog.xorDecode(""), true);
		autoRootCheck = intent.getBooleanExtra(ReceiverStrings.decrypt(""), true);
		checkSuFileMode = intent.getIntExtra(DebugLog.xorDecode(""), 0);

		startScanNow = intent.getBooleanExtra(ReceiverStrings.decrypt(""), false);
		stopAfterScan = intent.getBooleanExtra(DebugLog.xorDecode(""), false);
		silentMode = intent.getBooleanExtra(ReceiverStrings.decrypt(""), false);
		forceAllScan = intent.getBooleanExtra(DebugLog.xorDecode(""), true);

		showRootingDialog = intent.getBooleanExtra(ReceiverStrings.decrypt(""), false);
		forceRoot = intent.getBooleanExtra(DebugLog.xorDecode(""), false);
		scanAllMode = intent.getBooleanExtra(ReceiverStrings.decrypt(""), false);
		quickScanMode = intent.getBooleanExtra(DebugLog.xorDecode(""), false);

		resultPath = intent.getStringExtra(ReceiverStrings.decrypt(""));
		showResultPage = intent.getBooleanExtra(DebugLog.xorDecode(""), true);
		deepScan = intent.getBooleanExtra(ReceiverStrings.decrypt(""), true);
		useEngine = intent.getBooleanExtra(DebugLog.xorDecode(""), true);
		showToast = intent.getBooleanExtra(ReceiverStrings.decrypt(""), true);
		showWarning = intent.getBooleanExtra(DebugLog.xorDecode(""), true);
		dualEngine = intent.getBooleanExtra(ReceiverStrings.decrypt(""), false);
		forceUpdate = intent.getBooleanExtra(DebugLog.xorDecode(""), false);
		keepResult = intent.getBooleanExtra(ReceiverStrings.decrypt(""), true);
		debugMode = intent.getBooleanExtra(DebugLog.xorDecode(""), false);
		callerPackage = intent.getStringExtra(ReceiverStrings.decrypt(""));
		fromService = intent.getBooleanExtra(DebugLog.xorDecode(""), false);
		callerName = intent.getStringExtra(ReceiverStrings.decrypt(""));
		showResultFlag = intent.getBooleanExtra(DebugLog.xorDecode(""), true);
		extraValue = intent.getStringExtra(ReceiverStrings.decrypt(""));
		scanType = intent.getIntExtra(DebugLog.xorDecode(""), 1);
		scanOption = intent.getIntExtra(ReceiverStrings.decrypt(""), 1);
		delayExit = intent.getIntExtra(DebugLog.xorDecode(""), 0);
		useRmControl = intent.getBooleanExtra(ReceiverStrings.decrypt(""), false);
		filePath = intent.getStringExtra(DebugLog.xorDecode(""));

		if (filePath != null) updater.setUpdateUrl(filePath);

		Context context = getApplicationContext();
		// In both branches, finding an existing engine library turns dual-engine mode off before
		// Global.bDualEngine is set.
		if (!SmartMedic.isLoaded(getApplicationContext())) {
			if (SmartMedic.hasLibrary(getApplicationContext())) {
				dualEngine = false;

				VLog.log(TAG, DebugLog.xorDecode(""));
			}
		} else {
			File f_mv3 = new File(CommonUtil.getLibraryDir(context) + ReceiverStrings.decrypt(""));
			if (f_mv3.exists()) {
				dualEngine = false;

				VLog.log(TAG, DebugLog.xorDecode(""));
			}
		}

		// With dualEngine, forceUpdate and showResultFlag all true, only forceUpdate changes, to
		// false; showResultFlag is already true.
		if (dualEngine && forceUpdate && showResultFlag) {
			showResultFlag = true;
			forceUpdate = false;
		}

		if (dualEngine)
			Global.bDualEngine = true;

		hideStopButton = intent.getBooleanExtra(ReceiverStrings.decrypt(""), false);

		Global.bShowToast = showToast;
		Global.bShowWarning = showWarning;

		VLog.log(TAG, DebugLog.xorDecode("") + rootingEnabled);
		VLog.log(TAG, ReceiverStrings.decrypt("") + checkEngine);
		VLog.log(TAG, DebugLog.xorDecode("") + checkUpdateNeeded);
		VLog.log(TAG, ReceiverStrings.decrypt("") + autoRootCheck);
		VLog.log(TAG, DebugLog.xorDecode("") + checkSuFileMode);
		VLog.log(TAG, ReceiverStrings.decrypt("") + startScanNow);
		VLog.log(TAG, DebugLog.xorDecode("") + stopAfterScan);
		VLog.log(TAG, ReceiverStrings.decrypt("") + silentMode);
		VLog.log(TAG, DebugLog.xorDecode("") + forceAllScan);
		VLog.log(TAG, ReceiverStrings.decrypt("") + showRootingDialog);
		VLog.log(TAG, DebugLog.xorDecode("") + showResultPage);
		VLog.log(TAG, ReceiverStrings.decrypt("") + deepScan);
		VLog.log(TAG, DebugLog.xorDecode("") + useEngine);
		VLog.log(TAG, ReceiverStrings.decrypt("") + showToast);
		VLog.log(TAG, DebugLog.xorDecode("") + showWarning);
		VLog.log(TAG, ReceiverStrings.decrypt("") + debugMode);
		VLog.log(TAG, DebugLog.xorDecode("") + callerPackage);
		VLog.log(TAG, ReceiverStrings.decrypt("") + dualEngine);
		VLog.log(TAG, DebugLog.xorDecode("") + forceUpdate);
		VLog.log(TAG, ReceiverStrings.decrypt("") + showResultFlag);
		VLog.log(TAG, DebugLog.xorDecode("") + showAlert);

		// A null path becomes an empty string, so startResultLog never passes null.
		if (resultPath == null || resultPath.equals("")) {
			resultPath = "";
		}

		if (hideStopButton) {
			stopButton.setVisibility(View.GONE);
		}

		// Example: autoRootCheck true with forceRoot, scanAllMode and quickScanMode all false
		// selects scanAllMode, so runScan's rooting branch runs.
		if (autoRootCheck && !forceRoot && !scanAllMode && !quickScanMode) {
			scanAllMode = true;
		}

		updateLabels();

		if (silentMode) {
			sourcePath = "";
		} else {
			sourcePath = "";
		}

		packageName = intent.getStringExtra(ReceiverStrings.decrypt(""));

		appName = intent.getStringExtra(DebugLog.xorDecode(""));

		// A non-empty app name takes a separate path: the package is added to the list once,
		// because checkVList guards against duplicates, and the scan is not started.
		if (appName != null && !"".equals(appName)) {

			if (!dbManager.checkVList(packageName)) {
				dbManager.insertVList("", packageName, appName, ReceiverStrings.decrypt(""));
			}


			// The handler is a field initializer, so it exists before onCreate and can take
			// message 97; the return skips the progress wheel and scan thread.
			handler.sendEmptyMessage(97);

			return;
		}

		progressWheel = (ProgressWheel) findViewById(getResourceId(DebugLog.xorDecode(""), ReceiverStrings.decrypt("")));

		progressWheel.setText(DebugLog.xorDecode(""));

		// If either CommonUtil flag is already set, no second scan thread is started; the user
		// sees a message and the caller gets result 1000.
		if (!CommonUtil.isRunFromScanActivity && !CommonUtil.isRunFromBackgroundScanActivity) {
			new ScanActivityScanThread(this).start();
		} else {

			Toast.makeText(this, getString(getResourceId(ReceiverStrings.decrypt(""), DebugLog.xorDecode(""))), Toast.LENGTH_SHORT).show();

			setResult(1000);

			finish();
		}
	}

	/**
	 * Debug aid: reports the display size in pixels through the log and a toast, each guarded by
	 * Global.debug.
	 */
	void DeviceInfo() {
		//테스트 toast 로 device 정보 보여준다.
		DisplayMetrics mDisplay = getBaseContext().getResources().getDisplayMetrics();
		int width = mDisplay.widthPixels;
		int height = mDisplay.heightPixels;
		if(Global.debug) Log.d(DebugLog.xorDecode(""), ReceiverStrings.decrypt("")+width+ DebugLog.xorDecode("")+height);

		if(Global.debug) Toast.makeText(getBaseContext(), ReceiverStrings.decrypt("")+width+ DebugLog.xorDecode("")+height, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if (Global.debug) {
			Log.d(TAG, ReceiverStrings.decrypt("")+resultCode);
			Log.d(TAG, DebugLog.xorDecode("")+requestCode);
		}

		// Only the result screen's reply is forwarded: its resultCode becomes this activity's
		// result and the activity finishes, so the caller sees what ResultLogActivity returned.
		if (requestCode == REQUEST_RESULT) {

			setResult(resultCode);
			finish();

		}
	}

	/**
	 * The result screen's answer arrives in onActivityResult under REQUEST_RESULT.
	 */
	final void startResultLog(boolean show_result) {
		if (Global.debug)
			Log.d(TAG, DebugLog.xorDecode(""));

		Intent intent = new Intent(this, ResultLogActivity.class);

		intent.putExtra(ReceiverStrings.decrypt(""), show_result);
		intent.putExtra(DebugLog.xorDecode(""), resultPath);
		intent.putExtra(ReceiverStrings.decrypt(""), showResultPage);

		startActivityForResult(intent, REQUEST_RESULT);
	}

	@Override
	protected void onRestart() {
		if (Global.debug)
			Log.d("", ReceiverStrings.decrypt(""));

		super.onRestart();
	}

	@Override
	protected void onResume() {
		if (Global.debug)
			Log.d("", ReceiverStrings.decrypt(""));

		super.onResume();
	}

	@Override
	protected void onPause() {
		if (Global.debug)
			Log.d("", DebugLog.xorDecode(""));

		super.onPause();

		// Zero resources turn off the transition animation when leaving this screen.
		overridePendingTransition(0, 0);
	}

	@Override
	public void onBackPressed() {
		// super is not called, so the back key does nothing beyond logging; leaving goes through
		// the dialogs.
		if (Global.debug)
			Log.d(TAG, ReceiverStrings.decrypt(""));
	}

	@Override
	protected void onDestroy() {
		// Dialogs still showing when the activity is destroyed would leak their windows, so each
		// one that was created is dismissed first.
		if (alertDialog != null) {
			alertDialog.dismiss();
		}

		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		if (dialog != null) {
			dialog.dismiss();
		}

		if (dbManager != null)
			dbManager.closeDatabase();

		super.onDestroy();
	}

	/**
	 * Fills the given map in place and returns the same instance; the package name is read from
	 * it, and source path, APK size and label are added.
	 */
	Map loadBaseInfo(Map info) {
		Map infoMap = info;

		String packName = (String) infoMap.get(DebugLog.xorDecode(""));

		try {

			ApplicationInfo appInfo = getPackageManager().getPackageInfo(packName, 0).applicationInfo;

			infoMap.put(ReceiverStrings.decrypt(""), appInfo.sourceDir);
			// The size is the APK file's length in bytes, taken from its FileChannel and stored as
			// a string.
			infoMap.put(DebugLog.xorDecode(""), String.valueOf(new FileInputStream(appInfo.sourceDir).getChannel().size()));
			infoMap.put(ReceiverStrings.decrypt(""), appInfo.loadLabel(getPackageManager()).toString());

		} catch (Exception e) {
			// Any failure, such as an unknown package, is only printed; keys put before the
			// failure stay, later ones are absent.
			e.printStackTrace();
		}

		return infoMap;
	}

	@Override
	protected void onStart() {
		if (Global.debug)
			Log.d("", DebugLog.xorDecode(""));

		super.onStart();
	}

	@Override
	protected void onStop() {
		if (Global.debug)
			Log.d(TAG, ReceiverStrings.decrypt(""));

		super.onStop();
	}

	/**
	 * All background work reports to the UI through this ScanDialogHost by message number.
	 */
	Handler handler = new ScanDialogHost(this);
	final void checkRootStatus() {

		// Everything up to the unlock runs while holding the lock shared through CommonUtil, so
		// only one root-status check runs at a time.
		CommonUtil.checkRootLock.lock();

		VLog.log(TAG, DebugLog.xorDecode(""));

		if (rootingEnabled && rootingResult) {
			handler.sendEmptyMessage(10);

		}

		// The updater gets the handler before any update call so it can post to the same handler.
		updater.setHandler(handler);

		// In dual-engine mode the auto-update step is bracketed by messages 10 and 11; the update
		// and connection checks below close with 11 as well.
		if (dualEngine) {
			handler.sendEmptyMessage(10);
			updater.isAutoUpdate();
			handler.sendEmptyMessage(11);
		}

		if (updateNeeded) {
			try {
				updater.isUpdateNeeded();
			} catch (NetworkNotAvailableException e) {
				e.printStackTrace();
			}
			handler.sendEmptyMessage(11);
		}
		if (updateRequested) {
			try {
				updater.isConnected();
			} catch (NetworkNotAvailableException e) {
				e.printStackTrace();
			}
			handler.sendEmptyMessage(11);
		}

		if (rootingEnabled && rootingResult) {
			handler.sendEmptyMessage(11);
		}

		try {
			// The two checks differ only in their flag, the code compared with
			// Util.getResponseCode and the message sent, 13 or 9; an exception from either is
			// printed and the lock is still released.
			if (!rootingResult && rootingEnabled && checkEngine && !Util.getResponseCode().equals(ReceiverStrings.decrypt(""))) {
				handler.sendEmptyMessage(13);
			}

			if (!rootingResult && rootingEnabled && checkUpdateNeeded && !Util.getResponseCode().equals(DebugLog.xorDecode(""))) {
				handler.sendEmptyMessage(9);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		CommonUtil.checkRootLock.unlock();

		VLog.log(TAG, ReceiverStrings.decrypt(""));
	}

	/**
	 * Blocks its calling thread with sleep loops, so it must not run on the UI thread; every early
	 * exit reports by a handler message.
	 */
	final void runScan() {

		scanner = new SmartMedicScannerImpl(this);

		// From API 19, when the useRmControl option is on and CheckRmControl finds any entry,
		// message 200 is sent and no scan is set up.
		if (Build.VERSION.SDK_INT >= 19) {
			if (useRmControl) {
				int cnt = 0;
				cnt = ManagerController.CheckRmControl(getApplicationContext()).size();
				if (cnt > 0) {
					VLog.log(TAG, ReceiverStrings.decrypt(""));
					handler.sendEmptyMessage(200);
					return;
				}
			}
		}

		scanner.setListener(new ScanActivityListener(this));

		scanner.setScanMode(sourcePath);

		VLog.log(TAG, DebugLog.xorDecode(""));

		// A failed integrity check stops here with message 92, before any rooting check.
		if (!Util.checkIntegrity(getApplicationContext(), true)) {
			handler.sendEmptyMessage(92);
			return;
		}

		scanState = STATE_PENDING;

		// The rooting check runs only with autoRootCheck and at least one of the three modes,
		// which onCreate may have defaulted to scanAllMode.
		if (autoRootCheck && (forceRoot || scanAllMode || quickScanMode)) {
			if (showRootingDialog) {
				handler.sendEmptyMessage(15);
			}

			// Two slots the scanner fills in; only the first is read, as the rooting app name.
			String appName[] = new String[2];
			SmartMedicJni.checkSUFile = checkSuFileMode;
			SmartMedicJni.rooting_DelayExit = delayExit;

			String id = scanner.runScan(deepScan, appName);

			// When Global.checkRootProcess is off, one result code is mapped to another before it
			// is examined.
			if (!Global.checkRootProcess && ReceiverStrings.decrypt("").equals(id))
				id = DebugLog.xorDecode("");

			// For this result the reported app name is resolved; if findRootingAppName returns
			// null, the id is replaced so the outcome changes.
			if (ReceiverStrings.decrypt("").equals(id)) {

				rootingAppName = appName[0];

				if (Global.debug)
					Log.d(TAG, DebugLog.xorDecode("") + appName[0]);

				if (rootingAppName != null && rootingAppName != "") {
					rootingAppName = CommonUtil.findRootingAppName(ScanActivity.this, rootingAppName);

					if (rootingAppName == null) {
						id = ReceiverStrings.decrypt("");
					}
				} else {
					rootingAppName = "";
				}
			}

			// A positive id picks the message: 3 gives 94, 4 gives 93, others give 98 with
			// forceRoot and return, or 96 for scanAllMode and 95 for quickScanMode, which leave
			// scanState PENDING; a null, zero or negative id marks it OK.
			if (id != null && Integer.parseInt(id) > 0) {
				if (Integer.parseInt(id) == 3) {
					handler.sendEmptyMessage(94);
					return;
				} else if (Integer.parseInt(id) == 4) {
					handler.sendEmptyMessage(93);
					return;
				} else {
					if (forceRoot) {
						handler.sendEmptyMessage(98);
						return;
					} else {
						if (scanAllMode)
							handler.sendEmptyMessage(96);
						else if (quickScanMode)
							handler.sendEmptyMessage(95);
					}
				}
			} else {
				scanState = STATE_OK;
			}

		} else {
			scanState = STATE_OK;
		}

		// Wait until the rooting check has been answered
		while (scanState == STATE_PENDING) {
			try {
				// Interrupts are ignored, so the loop ends only when scanState changes, which
				// after messages 96 or 95 must happen outside this method.
				Thread.sleep(1000);
			} catch (Exception e) {
			}
		}

		VLog.log(TAG, DebugLog.xorDecode(""));

		// FAILED ends the method with no scan and no further message.
		if (scanState == STATE_FAILED) {
			return;
		}

		// Message 5 is sent only when neither start option is set.
		if (!startScanNow && !stopAfterScan) {
			handler.sendEmptyMessage(5);
		}

		// Recorded before the engine starts, so it marks the start of scanning and not of the
		// rooting check.
		scanStartTime = System.currentTimeMillis();

		if (Global.debug) Log.d(ReceiverStrings.decrypt(""), DebugLog.xorDecode("") + scanStartTime);

		if (startScanNow) {
			// One engine starts scanning directly; dual-engine mode applies scanOption as the
			// filter and initializes the SDK.
			if (!dualEngine) {
				scanner.startScan();
			} else {
				scanner.setFilterMode(scanOption);

				if (!showResultFlag) {
					scanner.initSdk();
				} else {
					scanner.initSdk();


					// Every 500 ms the scanner is resumed if paused and no stop was requested;
					// while stopRequested is set the loop keeps polling.
					while (scanner.isPaused() || stopRequested) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						if (scanner.isPaused() && !stopRequested) {
							scanner.resume();
						}
					}

					System.currentTimeMillis();
				}
			}
		}

		// Waits out any pause, polling every 500 ms, so rescanAll never starts on a paused
		// scanner.
		while (scanner.isPaused()) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (stopAfterScan) {
			scanner.rescanAll();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		// Setting a new content view replaces every view, so the labels and stop button must be
		// found again and the button reset as in onCreate.
		super.onConfigurationChanged(config);

		// Checks the orientation of the screen
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			setContentView(getResourceId(ReceiverStrings.decrypt(""), DebugLog.xorDecode("")));

		} else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(getResourceId(ReceiverStrings.decrypt(""), DebugLog.xorDecode("")));
		}

		if (Global.debug) Log.d(TAG, ReceiverStrings.decrypt("") + hideStopButton);

		textView1 = (TextView) findViewById(getResourceId(DebugLog.xorDecode(""), ReceiverStrings.decrypt("")));
		textView2 = (TextView) findViewById(getResourceId(DebugLog.xorDecode(""), ReceiverStrings.decrypt("")));
		textView3 = (TextView) findViewById(getResourceId(DebugLog.xorDecode(""), ReceiverStrings.decrypt("")));
		textView4 = (TextView) findViewById(getResourceId(DebugLog.xorDecode(""), ReceiverStrings.decrypt("")));

		stopButton = (Button) findViewById(getResourceId(DebugLog.xorDecode(""), ReceiverStrings.decrypt("")));
		stopButton.setEnabled(false);
		stopButton.setFocusable(false);
		stopButton.setClickable(false);
		stopButton.setSoundEffectsEnabled(false);
		stopButton.setOnClickListener(new ScanStartListener(this));

		if (hideStopButton) {
			stopButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows a dialog to confirm cancel scanning
	 */
	final void showExitDialog() {
		// Both flags are set before the dialog appears, so the dual-engine wait in runScan stops
		// resuming the scanner at once.
		exitRequested = true;
		stopRequested = true;

		if (Global.debug)
			Log.d(TAG, DebugLog.xorDecode(""));

		// The scanner is paused only if it exists and cancelOnExit is set; otherwise the scan
		// keeps running behind the dialog.
		if (scanner != null && cancelOnExit) {
			if (Global.debug) Log.d(TAG, ReceiverStrings.decrypt("") + scanner);
			if (Global.debug) Log.d(TAG, DebugLog.xorDecode("") + cancelOnExit);
			scanner.pause();
		}

		alertDialog = new AlertDialog.Builder(this)
				.setTitle(getString(getResourceId(ReceiverStrings.decrypt(""), DebugLog.xorDecode(""))))
				.setMessage(
						getString(getResourceId(ReceiverStrings.decrypt(""),
								DebugLog.xorDecode(""))))
				.setCancelable(false)
				.setPositiveButton(
						getString(getResourceId(ReceiverStrings.decrypt(""),
								DebugLog.xorDecode(""))),
						new ScanActivityRetryListener(this))
				.setNegativeButton(
						getString(getResourceId(ReceiverStrings.decrypt(""),
								DebugLog.xorDecode(""))), new ScanRetryListener(this)).create();

		// Showing a dialog on an activity that is finishing would fail, so it is shown only while
		// this activity is alive.
		if (!this.isFinishing()) {
			if (alertDialog != null)
				alertDialog.show();
		}
	}

	/**
	 * Example: progressCount 25 and progressTotal 200 give rate 0.125, angle 45 degrees and a
	 * label of 12, since the cast truncates 12.5.
	 */
	public void progressMaxTerm() {
		float angle;
		int progress;
		float rate;

		// The wheel is looked up again on each call, so it stays current after
		// onConfigurationChanged replaces the layout.
		progressWheel = (ProgressWheel) findViewById(getResourceId(ReceiverStrings.decrypt(""), DebugLog.xorDecode("")));
		rate = ((float) progressCount / (float) progressTotal);
		angle = rate * 360;
		progress = (int) (rate * 100);

		if (Global.debug) {
			Log.d(TAG, progress + ReceiverStrings.decrypt(""));
			Log.d(TAG, (float) progressCount + DebugLog.xorDecode(""));
			Log.d(TAG, (float) progressTotal + ReceiverStrings.decrypt(""));
		}

		progressWheel.setProgress(angle);
		progressWheel.setText(progress + DebugLog.xorDecode(""));
	}

	/**
	 * The first argument is passed as the resource type and the second as the name, both looked up
	 * in this package; an unknown name yields 0.
	 */
	public int getResourceId(String pVariableName, String pResourcename) {
		return getResources().getIdentifier(pResourcename, pVariableName, getPackageName());
	}
}
