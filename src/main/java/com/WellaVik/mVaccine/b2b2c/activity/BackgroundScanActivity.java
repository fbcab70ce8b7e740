/*
 * Runs a device check (root detection, malware list, engine updates) behind a mostly invisible
 * activity and reports the outcome as an activity result code, an optional broadcast, dialogs and
 * notifications. onCreate copies dozens of intent extras into fields and into the shared Global
 * flags, then takes one of three paths: show the about screen, replay a stored detection list
 * through message 97, or start the worker thread. On that thread, prepareScan runs the root check
 * and then blocks, polling the static scanState, until a dialog listener sets it to continue or
 * stop. Outcomes return as Message codes that BackgroundScanHandler routes to handleMessage on the
 * UI thread. Each result dialog falls back to startBackgroundScan when the activity is already
 * finishing, so the outcome still reaches ScanNotifier.
 */
package com.WellaVik.mVaccine.b2b2c.activity;

import static com.WellaVik.mVaccine.b2b2c.StringDecoder.decode;
import static com.WellaVik.mVaccine.b2b2c.util.XorDecoder.xorDecode;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.WellaVik.mVaccine.b2b2c.util.BannerDownloadAsyncTask;
import com.WellaVik.mVaccine.b2b2c.util.BannerListener;
import com.WellaVik.mVaccine.b2b2c.util.CommonUtil;
import com.WellaVik.mVaccine.b2b2c.util.DBManager;
import com.WellaVik.mVaccine.b2b2c.util.ExtraKeys;
import com.WellaVik.mVaccine.b2b2c.util.Global;
import com.WellaVik.mVaccine.b2b2c.util.MainBannerAsyncTask;
import com.WellaVik.mVaccine.b2b2c.util.MalwareReportThread;
import com.WellaVik.mVaccine.b2b2c.util.NotificationHelper;
import com.WellaVik.mVaccine.b2b2c.util.ScanInfo;
import com.WellaVik.mVaccine.b2b2c.util.ScanNotifier;
import com.solrelia.smartmedic.ManagerController;
import com.solrelia.smartmedic.NetworkNotAvailableException;
import com.solrelia.smartmedic.SmartMedic;
import com.solrelia.smartmedic.SmartMedicUpdater;
import com.solrelia.smartmedic.VLog;
import com.solrelia.smartmedic.core.Constants;
import com.solrelia.smartmedic.core.SmartMedicJni;
import com.solrelia.smartmedic.core.SmartMedicScannerImpl;
import com.solrelia.smartmedic.core.SmartMedicUpdaterImpl;
import com.solrelia.smartmedic.core.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public final class BackgroundScanActivity extends Activity implements BannerListener {
	
	/**
	 * Shared by every instance. showCustomToast builds a toast only while this is null, and
	 * dismissToast cancels it and nulls it, so at most one custom toast is on screen at a time.
	 */
	public static Toast toast;
	/**
	 * Values of scanState. prepareScan sets WAITING and then spins until something outside this
	 * class writes CONTINUE or STOP; the field is static so dialog listeners can reach it.
	 */
	public static final int SCAN_STATE_WAITING = 0;
	public static final int SCAN_STATE_CONTINUE = 1;
	public static final int SCAN_STATE_STOP = 2;
	/**
	 * Codes passed to releaseChecks. CODE_101 skips the spinner, update, auto-update, connection
	 * and response-code steps; CODE_103 skips only the update-needed step.
	 */
	public static final int CODE_101 = 101;
	public static final int CODE_102 = 102;
	public static final int CODE_103 = 103;
	/**
	 * RESULT_NOTIFICATION_ID is used by showScanNotification and SCAN_NOTIFICATION_ID by
	 * showDetectionNotification; message 20 cancels both.
	 */
	private static final int RESULT_NOTIFICATION_ID = 123456;
	private static final int SCAN_NOTIFICATION_ID = 12345;
	/**
	 * Request code for ResultLogActivity; onActivityResult copies that activity's result code onto
	 * this one and finishes.
	 */
	public static final int REQUEST_SCAN_RESULT = 777;
	/**
	 * Created once per process by the first onCreate and reused afterwards; onDestroy closes its
	 * database but keeps the reference.
	 */
	static DBManager dbManager;
	static String TAG = "";
	public static int scanState;
	/**
	 * With the defaults, the custom toast delay is 10 * 1000 = 10000 in foreground mode and 2 *
	 * 1000 = 2000 in background mode. showCustomToast only logs this value; the toast itself
	 * always uses LENGTH_LONG.
	 */
	public static long delayFactor = 10;
	public static long delayUnit = 1000;
	static ReentrantLock lock = new ReentrantLock();
	
	private boolean autoStart;
	private TextView labelView;
	private TextView countView;
	private TextView totalView;
	private ImageButton actionButton;
	private boolean warnOnly = false;
	private boolean infoOnly = false;
	private ImageView progressImage;
	private TextView serverVersionView;
	private TextView pathView;
	private TextView progressView;
	private ProgressDialog progressDialog;
	private boolean aboutMode = false;
	private BannerListener bannerListener;
	private boolean runFgOrBg;
	private boolean autoScan = false;
	private boolean isPersistent = false;
	private boolean autoDismiss = false;
	NotificationManager notificationManager;
	private boolean appendRootingApp;
	private boolean dualEngine;
	private boolean notifyAlways;
	private int rootingDelay;
	private String updateUrl = "";
	private boolean backgroundEnabled = false;
	private boolean aboutEnabled = false;
	private boolean enableSmartMedic = true;
	String rootingAppName = "";
	/**
	 * Passed to scanner.setFilterMode, but only when both quickScan and autoScan are set.
	 */
	private int scanLevel = 1;
	/**
	 * Becomes true only on the about screen; until then onBackPressed swallows the back key.
	 */
	private boolean backAllowed = false;
	private AlertDialog resultDialog;
	private AlertDialog startDialog;
	AlertDialog stopDialog;
	boolean userFinished, continueFlag;
	interface DismissCallback { void onDismiss(); }
	DismissCallback dismissListener;
	Map resultMap;
	/**
	 * One handler per instance. Messages posted from the worker thread reach handleMessage through
	 * dispatchMessage, so all UI work happens on the main thread.
	 */
	final BackgroundScanHandler handler = new BackgroundScanHandler(this);
	
	/**
	 * Shows a non-cancelable start dialog; message 11 dismisses it together with the spinner.
	 */
	public void showScanStartDialog() {
		startDialog = new AlertDialog.Builder(BackgroundScanActivity.this)
		.setTitle("")
		.setMessage(getString(getResourceId(decode(""), xorDecode(""))))
		.setCancelable(false).create();
		// The isFinishing guard stops a window from being attached to an activity that is already
		// going away; the same guard appears before every dialog show in this class.
		if(!isFinishing() && startDialog != null) {
			startDialog.show();
		}
	}
	
	// Entry point used by the handler to run handleMessage on this activity
	static void dispatchMessage(BackgroundScanActivity activity, Message msg) {
		activity.handleMessage(msg);
	}
	
	// Entry point used by the scan worker thread to run prepareScan on this activity
	static boolean runPrepareScan(BackgroundScanActivity activity, boolean isAsync) {
		return activity.prepareScan(isAsync);
	}
	
	/**
	 * `dialog` is a layout resource id that gets inflated as the toast's custom view. A toast that
	 * already exists is left as it is, so a second call shows nothing new.
	 */
	private void showCustomToast(int dialog, int delay) {
		if(Global.debug){
			Log.d(TAG, decode("")+delay);
		}
		try{
			if(toast == null){
				toast = new Toast(getApplicationContext());
				toast.setView(LayoutInflater.from(getApplicationContext()).inflate(dialog, null));
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.setDuration(Toast.LENGTH_LONG);
				toast.show();
			}			
		}catch(OutOfMemoryError e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets the activity result and marks resultSet, so a later startScanner will not overwrite the
	 * code with 1000. A broadcast is sent only when Global.bBackgroundScan is 1 and
	 * Global.useBroadcast is set.
	 */
	private void broadcastResult(int resultCode) {
		setResult(resultCode);
		resultSet = true;
		if(Global.bBackgroundScan == 1) {
			if(Global.useBroadcast) {
				Intent intent = new Intent();
				String action = decode("");
				intent.setAction(action);
				intent.putExtra(xorDecode(""), resultCode);
				
				boolean valid = false;
				// Every receiver for the action is listed, and each one whose package equals this
				// app's package (case-insensitive) gets its own explicit copy of the intent,
				// addressed by component name.
				List<ResolveInfo> list = getPackageManager().queryBroadcastReceivers(intent, 0);
				for (ResolveInfo resolveInfo : list) {
					if(getPackageName().equalsIgnoreCase(resolveInfo.activityInfo.applicationInfo.packageName)){
						// receiver belongs to this app: send explicitly
						VLog.log(TAG, decode("")+getPackageName()+xorDecode("")+action);
						VLog.log(TAG, decode("")+resolveInfo.activityInfo.applicationInfo.packageName+xorDecode("")+resolveInfo.activityInfo.name);
						Intent intent1 = new Intent(intent);
						intent1.setComponent(new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name));
						sendBroadcast(intent1);
						valid = true;
					}
				}
				if(!valid){
					// no own receiver found: fall back to a package-scoped action
					intent = new Intent();
					// The fallback action is this app's package name plus a fixed suffix, sent as
					// an implicit broadcast carrying the same result-code extra.
					action = getPackageName()+decode("");
					intent.setAction(action);
					intent.putExtra(xorDecode(""), resultCode);
					VLog.log(TAG, decode("")+action);
					sendBroadcast(intent);
				}				
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so the engine sees this value when SmartMedic.init runs
		// below.
		Constants.product_version = "";
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		overridePendingTransition(0,0);
		Intent intent = getIntent();
		// With no intent the method returns early, leaving the activity open with no content and
		// no result set.
		if(intent == null){return;}
		
		enableSmartMedic = intent.getBooleanExtra(xorDecode(""), true);
		SmartMedic.enabled = enableSmartMedic;
        
        try {
			// Init failures are only logged; whether the native library loaded is what decides if
			// the method continues.
			SmartMedic.init(this);
		} catch (Exception e) {
			e.printStackTrace();
		}  
        
        Log.d(TAG, decode("")+SmartMedicJni.loaded);
		// Result 1000 plus finish is the exit used whenever there is nothing to do. Here it
		// happens when the native part of the engine did not load.
		if(!SmartMedicJni.loaded){
			setResult(1000);
			finish();
			return;
		}
		
		if(dbManager == null) {
			dbManager = DBManager.getInstance(getApplicationContext(), xorDecode(""), null, 1);
		}
		// The stored detection list is cleared on every create, so the later renewalVList reads
		// only entries written during this launch (for example by the insertVList call below).
		dbManager.deleteVList();
		
		// These are the default dialog texts from resources; the extras checked further down can
		// replace the error, warning and info texts.
		errorMessage = getString(getResourceId(decode(""), xorDecode("")));
		warnMessage = getString(getResourceId(decode(""), xorDecode("")));
		infoMessage = getString(getResourceId(decode(""), xorDecode("")));
		dialogTitle = getString(getResourceId(decode(""), xorDecode("")));
		autoScan = intent.getBooleanExtra(decode(""), false);
		updater = new SmartMedicUpdaterImpl(this);
		
		aboutMode = intent.getBooleanExtra(xorDecode(""), false);
		// Global.bShowAbout is tri-state. A value of 1 builds the about screen, -1 finishes and
		// removes the scan notification, and 0 simply falls through to the scan setup below.
		if(aboutMode) {
			if(Global.bShowAbout == 1) {
				// getResourceId returns 0 when no such theme exists, so the theme is applied only
				// if the resource is present.
				if(getResourceId(decode(""), xorDecode(""))!=0){
					setTheme(getResourceId(decode(""), xorDecode("")));
				}
				setContentView(getResourceId(decode(""), xorDecode("")));
				TextView title = (TextView) findViewById(getResourceId(decode(""), xorDecode("")));
				ImageView uiImage = (ImageView) findViewById(getResourceId(decode(""), xorDecode("")));
				RelativeLayout ui = (RelativeLayout) findViewById(getResourceId(decode(""), xorDecode("")));
				title.setText(CommonUtil.getAppLable(getApplicationContext()));
				uiImage.setImageDrawable(getApplicationInfo().loadIcon(getPackageManager()));
				ui.setOnClickListener(new BackPressListener(this));
				bannerListener = this;
				VLog.log(TAG, decode("") + CommonUtil.getConnectivityStatus(getApplicationContext()));
				// Banners are requested only while connected; the downloaded images come back
				// through onExeBannerDownloadAsyncTask and then onSetBannerImage.
				if(CommonUtil.getConnectivityStatus(getApplicationContext())) {
					new MainBannerAsyncTask(bannerListener, getApplicationContext()).execute(0);
				}
				
				progressView = (TextView) findViewById(getResourceId(xorDecode(""), decode("")));
				pathView = (TextView) findViewById(getResourceId(xorDecode(""), decode("")));
				// At this point autoScan holds the extra read just above; the availability check
				// further down may still clear it.
				if(autoScan) {
					serverVersionView = (TextView) findViewById(getResourceId(xorDecode(""), decode("")));
					if(serverVersionView != null)
						serverVersionView.setText(xorDecode("")+updater.getServerVersion());
				} else {
					serverVersionView = (TextView) findViewById(getResourceId(decode(""), xorDecode("")));
					if(serverVersionView!=null){
						serverVersionView.setVisibility(View.GONE);
					}
				}
				pathView.setText(decode("") + updater.getDownloadPath());
				progressView.setText(xorDecode("")+updater.getProgress());
				backAllowed = true;
			} else if(Global.bShowAbout == -1) {
				finish();
				NotificationHelper.cancelNotification(getApplicationContext(), SCAN_NOTIFICATION_ID);
			}
		}
		
		// From here on, each option is read from the intent with its own default. Fields left out
		// of the intent keep those defaults, for example autoStart=true and scanType=1.
		fromBackground = intent.getBooleanExtra(decode(""), false);
		autoStart = intent.getBooleanExtra(xorDecode(""), true);
		scanOnStart = intent.getBooleanExtra(decode(""), true);
		suCheck = intent.getBooleanExtra(xorDecode(""), true);
		rootCheck = intent.getBooleanExtra(decode(""), true);
		checkSuFile = intent.getIntExtra(xorDecode(""), 0);
		quickScan = intent.getBooleanExtra(decode(""), false);
		rescanAll = intent.getBooleanExtra(xorDecode(""), false);
		forceRoot = intent.getBooleanExtra(decode(""), false);
		rescan = intent.getBooleanExtra(xorDecode(""), false);
		reportPackage = intent.getStringExtra(decode(""));
		forceRescan = intent.getBooleanExtra(xorDecode(""), false);
		extraTag = intent.getStringExtra(decode(""));
		showResult = intent.getBooleanExtra(xorDecode(""), true);
		dualEngine = intent.getBooleanExtra(decode(""), false);
		notifyAlways = intent.getBooleanExtra(xorDecode(""), false);
		isSilent = intent.getBooleanExtra(decode(""), false);
		errorOnly = intent.getBooleanExtra(xorDecode(""), false);
		warnOnly = intent.getBooleanExtra(decode(""), false);
		infoOnly = intent.getBooleanExtra(xorDecode(""), false);
		if(intent.getStringExtra(decode(""))!=null){
			errorMessage = intent.getStringExtra(xorDecode(""));
		}
		if(intent.getStringExtra(decode(""))!=null){
			warnMessage = intent.getStringExtra(xorDecode(""));
		}
		if(intent.getStringExtra(decode(""))!=null){
			infoMessage = intent.getStringExtra(xorDecode(""));
		}
		scanTarget = intent.getStringExtra(decode(""));
		runFgOrBg = intent.getBooleanExtra(xorDecode(""), false);
		runRootScan = intent.getBooleanExtra(decode(""), true);
		appendRootingApp = intent.getBooleanExtra(xorDecode(""), true);
		autoScan = intent.getBooleanExtra(decode(""), false);
		useSystemCheck = intent.getBooleanExtra(xorDecode(""), true);
		showToast = intent.getBooleanExtra(decode(""), true);
		showWarning = intent.getBooleanExtra(xorDecode(""), true);
		backgroundEnabled = intent.getBooleanExtra(decode(""), backgroundEnabled);
		extraString = intent.getStringExtra(xorDecode(""));
		scanType = intent.getIntExtra(decode(""), 1);
		scanLevel = intent.getIntExtra(xorDecode(""), 1);
		rootingDelay = intent.getIntExtra(decode(""), 0);
		rmControlEnabled = intent.getBooleanExtra(xorDecode(""), false);
		updateUrl = intent.getStringExtra(decode(""));
		String url = updateUrl;
		if(url!=null){
			updater.setUpdateUrl(url);
		}
		// A rooting delay of 1 or 2 is raised to 3, while 0 and negative values are left alone.
		// prepareScan later waits rootingDelay-4 seconds only when the delay is 4 or more, so 3
		// gives no wait and 7 gives 3 seconds.
		if(rootingDelay > 0 && rootingDelay < 3){
			rootingDelay = 3;
		}
		isPersistent = intent.getBooleanExtra(xorDecode(""), false);
		autoDismiss = intent.getBooleanExtra(decode(""), false);
		
		Context context = getApplicationContext();
		boolean exist;
		// Checks whether the engine is already present, either through SmartMedic or, for legacy
		// installs, through a file in the library directory. When it is present, autoScan is
		// forced off.
		if(!SmartMedic.isLegacyInstall(getApplicationContext())){
			exist = SmartMedic.isAvailable(getApplicationContext());
		}else{
			File file = new File(CommonUtil.getLibraryDir(context)+xorDecode(""));
			exist = file.exists();
		}	

		VLog.log(TAG, decode("") + exist);
		if(exist){
			autoScan = false;
			VLog.log(TAG, xorDecode(""));
		}
		
		// Auto scan implies background mode. The Global flags are tri-state with -1 meaning unset,
		// so only the first instance in the process decides them and later launches keep that
		// choice.
		if(autoScan){backgroundEnabled = true;}
		if(Global.bBackgroundScan == -1){
			if(backgroundEnabled){
				Global.bBackgroundScan = 1;
			}else{
				Global.bBackgroundScan = 0;
			}
		}
		aboutEnabled = intent.getBooleanExtra(decode(""), true);
		intent.removeExtra(xorDecode(""));
		// bShowAbout follows the same first-instance rule, and Global.bDualEngine is switched on
		// only during that first initialization, when autoScan is also set.
		if(Global.bShowAbout == -1){
			if(aboutEnabled){
				Global.bShowAbout = 1;
			}else{
				Global.bShowAbout = 0;
			}
			if(autoScan){
				Global.bDualEngine = true;
			}
			
		}
		useDialog = intent.getBooleanExtra(decode(""), true);
		Global.bShowToast = showToast;
		Global.bShowWarning = showWarning;
		if(Global.debug) {
			Log.d(TAG, xorDecode("")+autoStart);
			Log.d(TAG, decode("")+scanOnStart);
			Log.d(TAG, xorDecode("")+suCheck);
			Log.d(TAG, decode("")+rootCheck);
			Log.d(TAG, xorDecode("")+checkSuFile);
			Log.d(TAG, decode("")+quickScan);
			Log.d(TAG, xorDecode("")+rescanAll);
			Log.d(TAG, decode("")+forceRoot);		
			Log.d(TAG, xorDecode("")+showResult);
			Log.d(TAG, decode("")+dualEngine);
			Log.d(TAG, xorDecode("")+notifyAlways);
			Log.d(TAG, decode("")+runFgOrBg);
			Log.d(TAG, xorDecode("")+runRootScan);
			Log.d(TAG, decode("")+appendRootingApp);
			Log.d(TAG, xorDecode("")+useSystemCheck);
			Log.d(TAG, decode("")+showToast);
			Log.d(TAG, xorDecode("")+showWarning);
			Log.d(TAG, decode("")+showToast);
			Log.d(TAG, xorDecode("")+aboutMode);
			Log.d(TAG, decode("")+isPersistent);
			Log.d(TAG, xorDecode("")+autoDismiss);
			Log.d(TAG, decode("")+useDialog);
			Log.d(TAG, xorDecode("")+rescan);
			Log.d(TAG, decode("")+reportPackage);
			Log.d(TAG, xorDecode("")+enableSmartMedic);
			Log.d(TAG, decode("")+forceRescan);
		}
		// A null target is normalised to the same value as an empty one, so the equals check below
		// never sees null.
		if(scanTarget == null || scanTarget.equals("")){
			scanTarget = "";
		}
		// In about mode, or for the matching target, only the foreground/background flag is
		// recorded. Any other target shows a start toast (custom layout when useDialog is set,
		// sized by the delay above) and posts the detection notification.
		if(aboutMode || xorDecode("").equals(scanTarget)){
			CommonUtil.isRunFgOrBg = runFgOrBg;
		}else{
			if(useDialog) {
				if(Global.bBackgroundScan == 1) {
					showCustomToast(getResourceId(decode(""), xorDecode("")), (int)(delayUnit*2));
				} else {
					showCustomToast(getResourceId(decode(""), xorDecode("")), (int)(delayFactor*delayUnit));
				}				
			} else {
				if(Global.bShowToast) {
					Toast.makeText(this, getString(getResourceId(decode(""), xorDecode(""))), Toast.LENGTH_SHORT).show();
				}				
			}
			showDetectionNotification();
		}
		// A root check with no level chosen defaults to warnOnly, so a positive root result in
		// prepareScan leads to the two-button warning dialog (message 96).
		if(rootCheck){
			if(!errorOnly && !warnOnly && !infoOnly) {
				warnOnly = true;
			}
		}
		if(forceRoot){
			scanMode = "";
		}else{
			scanMode = "";
		}
		vListKey = intent.getStringExtra(decode(""));
		vListValue = intent.getStringExtra(xorDecode(""));
		String string = vListValue;
		// A value handed in through the intent (containing the marker checked here) is stored once
		// per key. The method then jumps straight to the result path, message 97, without starting
		// a scan.
		if(string != null && !"".equals(string) && vListValue.indexOf(decode("")) > -1) {
			if(!dbManager.checkVList(vListKey)) {
				dbManager.insertVList("", vListKey, vListValue, xorDecode(""));
			}
			handler.sendEmptyMessage(97);
			return;
		}
		if(Global.debug) {
			Log.d(TAG, decode("")+Global.bShowAbout);
			Log.d(TAG, xorDecode("")+CommonUtil.isRun);
		}
		// When no scan activity has already run and this is not the about screen, the worker
		// thread is started. Without rootCheck, background mode first sets result 1000 and
		// finishes, but the thread is still started.
		if(!CommonUtil.isRunFromScanActivity && !CommonUtil.isRunFromBackgroundScanActivity && !aboutMode) {
			if(!rootCheck){
				if(backgroundEnabled){
					setResult(1000);
					finish();
				}
			}
			try {					
				new ScanWorkerThread(this).start();
				return;
			} catch(OutOfMemoryError e){
				setResult(1000);
				finish();
				return;
			}				
		}
		// Otherwise the stored list is re-validated against installed packages. Any exception
		// leaves packageList as it was, which can be null.
		try {
			PackageManager packageManager = getApplicationContext().getPackageManager();
			packageList = dbManager.renewalVList(packageManager, dbManager.getVList());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A non-empty list posts message 97 and finishes. The message is still delivered after
		// finish, and the result dialogs fall back to notifications once isFinishing() is true.
		if(packageList != null && packageList.size() > 0) {
			handler.sendEmptyMessage(97);
			finish();
		}
		// When the about screen is disabled (bShowAbout is 0), and in every non-about launch, the
		// activity ends here with result 1000; only the about screen stays open.
		if(Global.bShowAbout == 0){
			setResult(1000);
			finish();
			return;
		}
		if(!aboutMode){
			setResult(1000);
			finish();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SCAN_RESULT) {
			setResult(resultCode);
			resultSet = true;
			finish();
		}
	}
	
	
	/**
	 * Opens the result log for the current target, passing the notification and dismissal options,
	 * and waits for its result under REQUEST_SCAN_RESULT.
	 */
	final void startResultLog(){
		Intent intent = new Intent(this, ResultLogActivity.class);
		intent.putExtra(decode(""), scanTarget);
		intent.putExtra(xorDecode(""), false);
		intent.putExtra(decode(""), notifyAlways);
		intent.putExtra(xorDecode(""), isPersistent);
		intent.putExtra(decode(""), autoDismiss);
		intent.putExtra(xorDecode(""), useSystemCheck);
		startActivityForResult(intent, REQUEST_SCAN_RESULT);
	}

	// 검사 중지: 중지 결과로 종료
	void exitScan() {
		setResult(1230);
		finish();
	}

	/**
	 * Fills the given map in place. It reads the package name from the map, then adds the APK
	 * path, the APK size in bytes as a decimal string (a 2,345,678-byte file becomes "2345678")
	 * and the app label.
	 */
	Map loadBaseInfo(Map value){
		String packageName =(String)value.get(xorDecode(""));
		PackageInfo mi;
		PackageManager manager = getPackageManager();
		FileInputStream fi = null;
		try {
			mi = manager.getPackageInfo(packageName, 0);
			ApplicationInfo ai = mi.applicationInfo;
			value.put(decode(""), ai.sourceDir);
			fi = new FileInputStream(ai.sourceDir);
			FileChannel fc = fi.getChannel();
			long fz = fc.size();
			value.put(xorDecode(""), String.valueOf(fz));
			value.put(decode(""), ai.loadLabel(getPackageManager()).toString());
			
			fi.close();
			fi=null;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}
	
	/**
	 * Runs on the UI thread for codes posted by this class and its worker. Codes 92 to 98 and 200
	 * each show a result dialog whose listener decides the final result code.
	 */
	private void handleMessage(Message msg){
		switch (msg.what) {
		case 0:		// 0: 초기 프로그래스 바 세팅
			progressMaxTerm();
			// Labels of at most 28 characters are shown whole. Longer ones keep their first 10 and
			// last 15 characters around a separator, so a 40-character label shows characters 0 to
			// 9 and 25 to 39.
			String caption = label==null ? "" : (label.length()<=28 ? label : label.substring(0, 10)+xorDecode("")+label.substring(label.length()-15));
			labelView.setText(decode("")+caption);
			countView.setText(xorDecode("")+progressCount);
			totalView.setText(decode("")+totalCount);
			break;
		// Same as case 0 but the total is not redrawn, because only the count changes during the
		// scan.
		case 1: 
			progressMaxTerm();
			String caption2 = label==null ? "" : (label.length()<=28 ? label : label.substring(0, 10)+xorDecode("")+label.substring(label.length()-15));
			labelView.setText(decode("")+caption2);
			countView.setText(xorDecode("")+progressCount);
			break;
		case 3:
			actionButton.setEnabled(true);
			break;
		case 4:
		{
			AlertDialog errorDialog = new AlertDialog.Builder(BackgroundScanActivity.this)
    		.setTitle(decode(""))
    		.setMessage(xorDecode(""))
    		.setCancelable(false)
    		.setPositiveButton(decode(""), new BackgroundScanDoneListener(this))
    		.create();
			if(!isFinishing() && errorDialog != null){
				errorDialog.show();
			}
			break;
		}
		// Shows toast 5, ends with result 1000 and removes the custom toast. startScanner posts
		// this when neither a quick scan nor a full rescan was requested.
		case 5:
			Global.ToastMessage(getApplicationContext(), 5);
			setResult(1000);
			dismissToast();
			finish();
			break;
		case 6:
			showScanStartDialog();
			break;
		case 9:
			Global.ToastMessage(getApplicationContext(), 9);
			break;
		// Spinner shown while an engine update runs; releaseChecks posts this and message 11 later
		// dismisses it.
		case 10:
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(xorDecode(""));
			if(!isFinishing() && progressDialog != null){
				progressDialog.show();
			}
			break;
		case 11:
			if(progressDialog != null && !isFinishing()){
				progressDialog.dismiss();
			}
			if(startDialog != null && !isFinishing()){
				startDialog.dismiss();
			}
			break;
		case 12:
			// With useDialog a plain toast is enough; otherwise a spinner is shown, which message
			// 11 dismisses.
			if(useDialog){
				Global.ToastMessage(getApplicationContext(), 12);
			}else{
				progressDialog = new ProgressDialog(this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(decode(""));
				if(!isFinishing() && progressDialog != null){
					progressDialog.show();
				}
			}
			break;
		case 13:
			Global.ToastMessage(getApplicationContext(), 13);
			break;
		case 14:
			Global.ToastMessage(getApplicationContext(), 14);
			break;
		case 15:
			Global.ToastMessage(getApplicationContext(), 15);
			break;
		// Removes both the detection and the result notifications. showDetectionNotification posts
		// this 2 s later when autoDismiss is set, and prepareScan posts it after the rooting
		// delay.
		case 20:
			notificationManager = (NotificationManager) getSystemService(xorDecode(""));
			if(notificationManager != null)
			{
			notificationManager.cancel(SCAN_NOTIFICATION_ID);
			notificationManager.cancel(RESULT_NOTIFICATION_ID);
			}
			break;
		// Posted by prepareScan when Util.checkIntegrity fails on a synchronous call. If the
		// activity is already finishing, the outcome is passed on as result 1240.
		case 92:
		{
			String msgString = getString(getResourceId(decode(""), xorDecode("")));
			AlertDialog resultDialog = new AlertDialog.Builder(BackgroundScanActivity.this)
    		.setTitle(dialogTitle)
    		.setMessage(msgString)
    		.setCancelable(false)
    		.setPositiveButton(getString(getResourceId(decode(""), xorDecode(""))), new BackgroundScanDoneListener(this))
    		.create();
			if(!isFinishing() && resultDialog != null){
				dismissToast();
				resultDialog.show();	    
			}else{
				if(isFinishing()){
					startBackgroundScan(1240, msgString);
				}
			}
			break;
		}
		case 93:
		{
			// When appendRootingApp is set, the rooting app name found by prepareScan is put in
			// front of a separator and the resource text; otherwise only the resource text is
			// shown. The fallback result is 1200.
			String msgString = appendRootingApp ? 
					new StringBuilder().insert(0, rootingAppName)
					.append(decode(""))
					.append(getString(getResourceId(
							xorDecode(""), decode("")))).toString()
					: getString(getResourceId(xorDecode(""), decode("")));
			AlertDialog resultDialog = new AlertDialog.Builder(BackgroundScanActivity.this)
    		.setTitle(dialogTitle)
    		.setMessage(msgString)
    		.setCancelable(false)
    		.setPositiveButton(getString(getResourceId(xorDecode(""), decode(""))), new BackgroundScanResult1200Listener(this))
    		.create();
			if(!isFinishing() && resultDialog != null){
				dismissToast();
				resultDialog.show();
			}else{
				if(isFinishing()){
					startBackgroundScan(1200, msgString);
				}
			}
			break;
		}
		// Posted for detection value 3; the dialog and its fallback code 1200 match case 93 apart
		// from the message text.
		case 94:
			{
				String msgString = getString(getResourceId(xorDecode(""), decode("")));
				AlertDialog resultDialog = new AlertDialog.Builder(BackgroundScanActivity.this)
	    		.setTitle(dialogTitle)
	    		.setMessage(msgString)
	    		.setCancelable(false)
	    		.setPositiveButton(getString(getResourceId(xorDecode(""), decode(""))), new BackgroundScanResult1200Listener(this))
	    		.create();
				if(!isFinishing() && resultDialog != null){
					dismissToast();
					resultDialog.show();
				}else{
					if(isFinishing()){
						startBackgroundScan(1200, msgString);
					}
				}
				break;
			}
		// Info-level detection. The listener decides the outcome, and while finishing the result
		// is 1220 with the info text.
		case 95:
		{
			AlertDialog resultDialog = new AlertDialog.Builder(BackgroundScanActivity.this)
    		.setTitle(dialogTitle)
    		.setMessage(infoMessage)
    		.setCancelable(false)
    		.setPositiveButton(getString(getResourceId(xorDecode(""), decode(""))), new BackgroundScanResult1220Listener(this))
    		.create();
			if(!isFinishing() && resultDialog != null){
				dismissToast();
				resultDialog.show();
			}else{
				if(isFinishing()){
					startBackgroundScan(1220, infoMessage);
				}
			}
			break;
		}
		// Warning-level detection is the only dialog with two buttons, so the user decides whether
		// prepareScan continues (success listener) or stops (cancel listener); the fallback code
		// is 1210.
		case 96:
		{
			AlertDialog resultDialog = new AlertDialog.Builder(BackgroundScanActivity.this)
    		.setTitle(dialogTitle)
    		.setMessage(warnMessage)
    		.setCancelable(false)
    		.setPositiveButton(getString(getResourceId(xorDecode(""), decode(""))), new BackgroundScanSuccessListener(this))
    		.setNegativeButton(getString(getResourceId(xorDecode(""), decode(""))), new BackgroundScanCancelListener(this))
    		.create();
			if(!isFinishing() && resultDialog != null){
				dismissToast();
				resultDialog.show();
			}else{
				if(isFinishing()){
					startBackgroundScan(1210, warnMessage);
				}
			}
			break;
		}
		case 97: 
			// For a rescan that names a report package, the re-validated list is sent off on a
			// MalwareReportThread before the result is shown.
			if(rescan) {
				if(reportPackage != null && !reportPackage.equalsIgnoreCase("")) {
					ArrayList array = dbManager.renewalVList(getPackageManager(), dbManager.getVList());
					new MalwareReportThread(getApplicationContext(), reportPackage, array).start();
				}
			}
			dismissToast();
			PackageManager packageManager = getApplicationContext().getPackageManager();
			// The list is re-read rather than reused, so entries for apps uninstalled meanwhile
			// drop out. An empty list ends with result 1000 and a broadcast.
			packageList = dbManager.renewalVList(packageManager, dbManager.getVList());
			if(packageList != null && packageList.size() >= 1) {
				showScanResultDialog();
			} else {
				setResult(1000);
				broadcastResult(1000);
				finish();
			}
			break;
		// Posted when errorOnly is set and the root check is positive; the fallback code is 1200.
		case 98:
			{
				AlertDialog resultDialog = new AlertDialog.Builder(BackgroundScanActivity.this)
	    		.setTitle(dialogTitle)
	    		.setMessage(errorMessage)
	    		.setCancelable(false)
	    		.setPositiveButton(getString(getResourceId(xorDecode(""), decode(""))), new BackgroundScanErrorListener(this))
	    		.create();
				if(!isFinishing() && resultDialog != null){
					dismissToast();
					resultDialog.show();
				}else{
					if(isFinishing()){
						startBackgroundScan(1200, errorMessage);
					}
				}
				break;
			}
		// Result 1100 ends the activity without any dialog.
		case 99:
			setResult(1100);
			finish();
			break;
		// Posted by startScanner when a remote-control app is found; the fallback code is 1250.
		case 200:
		{
			String message = getString(getResourceId(xorDecode(""), decode("")));
			String title = getString(getResourceId(xorDecode(""), decode("")));
			AlertDialog resultDialog = new AlertDialog.Builder(BackgroundScanActivity.this)
    		.setTitle(title)
    		.setMessage(message)
    		.setCancelable(false)
    		.setPositiveButton(getString(getResourceId(xorDecode(""), decode(""))), new BackgroundScanResult1250Listener(this))
    		.create();
			if(!isFinishing() && resultDialog != null){
				dismissToast();
				resultDialog.show();
			}else{
				if(isFinishing()){
					startBackgroundScan(1250, message);
				}
			}
			break;
		}
		default:
			break;
		}
		
	}

	@Override
	protected void onDestroy(){
		VLog.log(TAG, xorDecode(""));
		if(stopDialog != null){
			stopDialog.dismiss();
		}
		if(progressDialog != null){
			progressDialog.dismiss();
		}
		if (dbManager != null) {
			dbManager.closeDatabase();
		}
		super.onDestroy();
	}

	@Override
	protected void onResume(){
		super.onResume();
	}
	
	@Override
	protected void onPause(){
		// Passing 0,0 turns off the exit animation, matching the call in onCreate, so the activity
		// appears and disappears without a transition.
		overridePendingTransition(0,0);
		super.onPause();
	}
	
	@Override
	protected void onStop(){
		super.onStop();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onStart(){
		super.onStart();
	}
	
	@Override
	public void onBackPressed() {
		// The back key is ignored outside the about screen, so a check cannot be cancelled from
		// the keyboard.
		if(backAllowed) {
			super.onBackPressed();
		}
	}
		
	/**
	 * Runs on a background thread, since it sleeps and only posts UI messages, while holding
	 * CommonUtil.checkRootLock so two checks do not overlap. The order matters: spinner, then
	 * update check, then auto-update, then connection check, then response-code toasts.
	 */
	final void releaseChecks(int code) {
		CommonUtil.checkRootLock.lock();
		VLog.log(TAG, xorDecode("") + code + decode(""));
		// Message 10 shows the spinner, and the 1 s sleep gives it time to appear before the
		// blocking update call.
		if(autoStart && updateInProgress && code != CODE_101) {
			handler.sendEmptyMessage(10);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Network failures are logged and the spinner is still dismissed with message 11, so the
		// UI never keeps a stuck spinner.
		if(checkUpdateNeeded && code != CODE_103) {
			try {
				updater.isUpdateNeeded();
			} catch (NetworkNotAvailableException e) {
				e.printStackTrace();
			}
			handler.sendEmptyMessage(11);
		}
		if(autoScan && code != CODE_101 && scanOnStart) {
			updater.isAutoUpdate();
		}
		if(checkConnection && code != CODE_101) {
			try {
				updater.isConnected();
			} catch (NetworkNotAvailableException e) {
				e.printStackTrace();
			}
			handler.sendEmptyMessage(11);
		}
		if(autoStart && updateInProgress && code != CODE_101){
			handler.sendEmptyMessage(11);
		}
		// A failed response-code check raises toast 13 or 9. Any exception in this block is
		// swallowed, so the unlock below is still reached.
		try{
			if(!updateInProgress && autoStart && scanOnStart && code != CODE_101) {
				if(!Util.getResponseCode().equals(xorDecode(""))){
					handler.sendEmptyMessage(13);
				}
			}
			if(!updateInProgress && autoStart && suCheck && code != CODE_101) {
				if(!Util.getResponseCode().equals(decode(""))){
					handler.sendEmptyMessage(9);
				}
			}
		}catch(Exception e){}
		CommonUtil.checkRootLock.unlock();
		VLog.log(TAG, xorDecode("") + code + decode(""));
	}
	
	/**
	 * Creates a new scanner and starts the requested kind of scan; prepareScan must have returned
	 * true first, because it is what runs the root check.
	 */
	final void startScanner(){
		scanner = new SmartMedicScannerImpl(this);
		// On API 19 and above, when the remote-control check is enabled and CheckRmControl returns
		// at least one entry, the scan is abandoned and message 200 shows the warning.
		if (Build.VERSION.SDK_INT >= 19 && rmControlEnabled && ManagerController.CheckRmControl(getApplicationContext()).size() > 0)
		{
			VLog.log(TAG, decode(""));
			handler.sendEmptyMessage(200);
			return;
		}
		scanner.setListener(new ScanEventListener(this));
        scanner.setScanMode(scanMode);
        if (!quickScan && !rescanAll){
        	handler.sendEmptyMessage(5);
        }
        // In background mode the activity finishes here, with result 1000 unless broadcastResult
        // already set a code. The scan calls below still run, because finish does not stop this
        // method.
        if(Global.bBackgroundScan == 1) {
        	if(!resultSet)  setResult(1000);
        	finish();
        }
		// A quick scan with autoScan only sets the filter level and initialises the SDK; without
		// autoScan it starts the scan directly. A full rescan can run in addition to either.
		if(quickScan){
			if(autoScan){
				scanner.setFilterMode(scanLevel);
				scanner.initSdk();
			}else{
				scanner.startScan();
			}
		}
        if(rescanAll){
        	scanner.rescanAll();
        }
	}

	SmartMedicUpdaterImpl updater;
	private int checkSuFile;
	/**
	 * Denominator for the progress-bar width in progressMaxTerm.
	 */
	int progressTotal;
	boolean quickScan;
	boolean rescanAll;
	
	String scanTarget;
	String label;
	private boolean rmControlEnabled;
	String extraTag = "";
	String extraString = "";
	private String scanMode;	
	int scanType = 1;
	int progressCount;
	int totalCount;
	/**
	 * Stored detections as maps, refreshed from dbManager through renewalVList;
	 * showScanNotification adds file details to each map.
	 */
	ArrayList packageList;
	SmartMedicScannerImpl scanner;
	boolean showResult;
	private boolean fromBackground;
	boolean forceRescan = false;
	private boolean forceRoot;
	private String vListKey;
	private String vListValue;
	private boolean rescan = false;
	private boolean errorOnly = false;
	private String reportPackage = "";
	private boolean rootCheck;
	boolean suCheck;
	boolean scanOnStart;
	boolean updateInProgress = false;
	boolean checkUpdateNeeded = false;
	boolean checkConnection = false;
	/**
	 * Checked by showScanStopDialog, so the scanner is paused only while a scan is actually
	 * running.
	 */
	boolean scanRunning = false;

	public String errorMessage = "";
	public String warnMessage = "";
	public String infoMessage = "";
	public String dialogTitle = "";
	/**
	 * Set by broadcastResult and onActivityResult so that startScanner does not replace a code
	 * that was already chosen.
	 */
	public boolean resultSet = false;
	public boolean isSilent = false;
	
	private boolean useSystemCheck = true;
	private boolean runRootScan;
	
	private boolean showToast = true;
	private boolean showWarning = true;

	/**
	 * Pauses a running scan and asks the user; the confirm and rescan listeners decide what
	 * happens next.
	 */
	public void showScanStopDialog() {
		if(scanner != null && scanRunning) {
			scanner.pause();
		}
		stopDialog = new AlertDialog.Builder(BackgroundScanActivity.this)
		.setTitle(xorDecode(""))
		.setMessage(decode(""))
		.setCancelable(false)
		.setPositiveButton(xorDecode(""), new BackgroundScanConfirmListener(this))
		.setNegativeButton(decode(""), new BackgroundScanRescanListener(this))
		.create();
		if(!isFinishing() && stopDialog != null) stopDialog.show();
    }
	
	@Override
	public void onExeBannerDownloadAsyncTask(String downloadUrl, String[] urlArray) {
		VLog.log(TAG, decode(""));
		if(bannerListener == null) {
			bannerListener = this;
		}
		// Running on the thread-pool executor lets several banner downloads proceed in parallel
		// instead of queueing on the serial executor.
		new BannerDownloadAsyncTask(getApplicationContext(), downloadUrl, bannerListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlArray);
	}

	@Override
	public void onExeBannerDownloadAsyncTask(String downloadUrl, String urlString) {
		if(bannerListener == null) {
			bannerListener = this;
		}
		VLog.log(TAG, decode(""));
		new BannerDownloadAsyncTask(getApplicationContext(), downloadUrl, bannerListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlString);
	}

	/**
	 * Width = progressCount / progressTotal x track width in dp x density. The track is 300 dp at
	 * 720 px, 632 dp at 768 px or for the first model match, 300 dp for the second model or at 800
	 * px, and 232 dp otherwise. For example, at 720 px with density 2.0 and 30 of 120 items, the
	 * width is 0.25 x 300 x 2 = 150 px.
	 */
	public void progressMaxTerm(){
		 DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
		 FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)progressImage.getLayoutParams();
		 if(metrics.widthPixels == 720){
			 params.width = (int) ((progressCount/(float)progressTotal)*300.0f*metrics.density);
		 }else if(metrics.widthPixels == 768){
			 params.width = (int) ((progressCount/(float)progressTotal)*632.0f*metrics.density);
		 }else if(Build.MODEL.contains(decode(""))){
			 params.width = (int) ((progressCount/(float)progressTotal)*632.0f*metrics.density);
		 }else if(Build.MODEL.contains(xorDecode(""))){
			 params.width = (int) ((progressCount/(float)progressTotal)*300.0f*metrics.density);
		 }else if(metrics.widthPixels == 800){
			 params.width = (int) ((progressCount/(float)progressTotal)*300.0f*metrics.density);
		 }else{
			 // If progressTotal is 0, a count of 0 gives NaN, which casts to 0, and a positive
			 // count gives Infinity, which casts to Integer.MAX_VALUE.
			 params.width = (int) ((progressCount/(float)progressTotal)*232.0f*metrics.density);
		 }
		 progressImage.setLayoutParams(params);
	}
	
	/**
	 * Builds the result notification that opens ResultLogActivity. It first adds path, size and
	 * label to every stored detection map, then replaces the detection notification with this one.
	 */
	private void showScanNotification(){
		if(Global.debug){
			Log.d(TAG, decode(""));
		}
		String title = getString(getResourceId(xorDecode(""), decode("")));
		String content = getString(getResourceId(xorDecode(""), decode("")));
		String tickerText = getString(getResourceId(xorDecode(""), decode("")));
		
		Intent resultIntent = new Intent(this, ResultLogActivity.class);
		if(packageList != null) {
			for(int i = 0; i < packageList.size(); i++) {
				loadBaseInfo((Map) packageList.get(i));
			}
		}
		resultIntent.putExtra(xorDecode(""), scanTarget);
		resultIntent.putExtra(decode(""), false);
		resultIntent.putExtra(xorDecode(""), autoStart);
		resultIntent.putExtra(decode(""), scanOnStart);
		resultIntent.putExtra(xorDecode(""), suCheck);
		resultIntent.putExtra(decode(""), rootCheck);
		resultIntent.putExtra(xorDecode(""), forceRoot);
		resultIntent.putExtra(decode(""), quickScan);
		resultIntent.putExtra(xorDecode(""), rescanAll);
		resultIntent.putExtra(decode(""), showResult);
		resultIntent.putExtra(xorDecode(""), notifyAlways);
		resultIntent.putExtra(decode(""), dualEngine);
		resultIntent.putExtra(xorDecode(""), warnOnly);
		resultIntent.putExtra(decode(""), infoOnly);
		resultIntent.putExtra(xorDecode(""), useSystemCheck);
		resultIntent.putExtra(decode(""), isPersistent);
		resultIntent.putExtra(xorDecode(""), autoDismiss);
		resultIntent.putExtra(decode(""), autoScan);
		resultIntent.putExtra(xorDecode(""), backgroundEnabled);
		resultIntent.putExtra(decode(""), useSystemCheck);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// FLAG_CANCEL_CURRENT discards any earlier pending intent with request code 0, so the
		// notification always carries the current extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		String icon = xorDecode("");
		// The icon resource name depends on whether the device runs API 21 or above; getResourceId
		// returns 0 if that drawable is missing.
		String iconName = Build.VERSION.SDK_INT >= 21 ? decode("") : icon;
		Notification notification = NotificationHelper.buildNotification(getApplicationContext(), pendingIntent, content, title, tickerText, getResourceId(xorDecode(""), iconName), isPersistent, notifyAlways);
		notificationManager = (NotificationManager)getSystemService(decode(""));
		notificationManager.cancel(SCAN_NOTIFICATION_ID);
		notificationManager.notify(RESULT_NOTIFICATION_ID, notification);
	}
	
	/**
	 * The notification's pending intent relaunches this same activity with the current options,
	 * plus one extra fixed to true, so tapping it resumes the check. The notification is posted
	 * only when useSystemCheck is set.
	 */
	private void showDetectionNotification(){
		String title = getString(getResourceId(xorDecode(""), decode("")));
		String content = getString(getResourceId(xorDecode(""), decode("")));
		String tickerText = getString(getResourceId(xorDecode(""), decode("")));
		
		Intent detectionIntent = new Intent(BackgroundScanActivity.this, BackgroundScanActivity.class);

		detectionIntent.putExtra(xorDecode(""), autoStart);
		detectionIntent.putExtra(decode(""), scanOnStart);
		detectionIntent.putExtra(xorDecode(""), suCheck);
		detectionIntent.putExtra(decode(""), rootCheck);
		detectionIntent.putExtra(xorDecode(""), forceRoot);
		detectionIntent.putExtra(decode(""), quickScan);
		detectionIntent.putExtra(xorDecode(""), rescanAll);
		detectionIntent.putExtra(decode(""), showResult);
		detectionIntent.putExtra(xorDecode(""), notifyAlways);
		detectionIntent.putExtra(decode(""), dualEngine);
		detectionIntent.putExtra(xorDecode(""), warnOnly);
		detectionIntent.putExtra(decode(""), infoOnly);
		detectionIntent.putExtra(xorDecode(""), useSystemCheck);
		detectionIntent.putExtra(decode(""), backgroundEnabled);
		detectionIntent.putExtra(xorDecode(""), autoScan);
		detectionIntent.putExtra(decode(""), useDialog);
		detectionIntent.putExtra(xorDecode(""), enableSmartMedic);
		detectionIntent.putExtra(decode(""), aboutEnabled);
		detectionIntent.putExtra(xorDecode(""), true);
		detectionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(BackgroundScanActivity.this, 0, detectionIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		if(useSystemCheck){
		String icon = decode("");
		String iconName = Build.VERSION.SDK_INT >= 21 ? xorDecode("") : icon;
		VLog.log(TAG, decode("") + Build.VERSION.SDK_INT);
		Notification notification = NotificationHelper.buildNotification(getApplicationContext(), pendingIntent, content, title, tickerText, getResourceId(xorDecode(""), iconName), isPersistent, notifyAlways);
		notificationManager = (NotificationManager)getSystemService(decode(""));
		notificationManager.notify(SCAN_NOTIFICATION_ID, notification);
	    notificationManager.cancel(RESULT_NOTIFICATION_ID);
	    }
		// With autoDismiss, message 20 removes both notifications 2000 ms later.
		if(autoDismiss){
	    	handler.sendEmptyMessageDelayed(20, 2000);
	    }
	}
	
	/**
	 * Called on the worker thread. It returns true only when the scan should go on, either because
	 * no root problem was found or because a dialog listener set SCAN_STATE_CONTINUE. With
	 * isAsync=true, a failure returns false at once and no dialog is shown.
	 */
	private boolean prepareScan(boolean isAsync){
		if(!Util.checkIntegrity(getApplicationContext(), true)){
			if(!isAsync){
				handler.sendEmptyMessage(92);
			}
			return false;
		}
		if(isAsync){VLog.log(TAG, xorDecode(""));}
		VLog.log(TAG, decode(""));
		// A new scanner is created here, so one left over from a previous run is not reused.
		scanner = new SmartMedicScannerImpl(this);
		scanner.setScanMode(scanMode);
		scanState = SCAN_STATE_WAITING;
		if(rootCheck) {
			if(errorOnly || warnOnly || infoOnly) {
				boolean dualEngineEnabled = dualEngine;
				VLog.log(TAG, xorDecode(""));
				// The su-file option and the rooting delay are handed to the native side through
				// SmartMedicJni statics before runScan. runScan returns the detection value as a
				// numeric string and writes the rooting app identifier into slot 0.
				SmartMedicJni.checkSUFile = checkSuFile;
				SmartMedicJni.rooting_DelayExit = rootingDelay;
				String[] scolRootDetection = new String[2];
				String detection = scanner.runScan(runRootScan, scolRootDetection);
				VLog.log(TAG, decode(""));
				// When Global.checkRootProcess is false, one detection value is remapped to
				// another before the checks below.
				if(!Global.checkRootProcess){
					if(xorDecode("").equals(detection)){
						detection = decode("");
					}
				}
				if(xorDecode("").equals(detection)) {
					rootingAppName = scolRootDetection[0];
					if(Global.debug){
						Log.d(TAG, decode("") + scolRootDetection[0]);
					}
					// When runScan reported an identifier, it is swapped for the app's name. If no
					// name can be found, the detection value is changed, and the code chosen below
					// changes with it.
					if(rootingAppName!=null&&rootingAppName!=""){
						rootingAppName = CommonUtil.findRootingAppName(this, rootingAppName);
						if(rootingAppName == null) {
							detection = xorDecode("");
						}
					}else{
						rootingAppName = "";
					}
				}
				VLog.log(TAG, decode(""));
				// Any value above 0 counts as a finding. A non-numeric detection string throws
				// NumberFormatException out of this method.
				if(detection != null && Integer.parseInt(detection) > 0) {
					if(isAsync){return false;}
					if(rootingDelay >0 ){
						// Message 20 is scheduled rootingDelay-4 seconds later, or immediately for
						// delays under 4; a delay of 10 gives 6000 ms.
						int delay = rootingDelay < 4 ? 0 : rootingDelay-4;
						handler.sendEmptyMessageDelayed(20, delay*1000);
					}
					// Values 3 and 4 and errorOnly end the scan at once. warnOnly and infoOnly
					// instead show a dialog and leave scanState at WAITING, so the loop below
					// waits for the user's answer.
					if(Integer.parseInt(detection) == 3){
						handler.sendEmptyMessage(94);
						return false;
					}else if(Integer.parseInt(detection) == 4){
						handler.sendEmptyMessage(93);
						return false;
					}else if(errorOnly){
						handler.sendEmptyMessage(98);
						return false;
					} else if(warnOnly) {
						handler.sendEmptyMessage(96);
					} else if(infoOnly) {
						handler.sendEmptyMessage(95);
					}
				}else{
					scanState = SCAN_STATE_CONTINUE;
				}
			}else{
				scanState = SCAN_STATE_CONTINUE;
			}			
		}else{
			scanState = SCAN_STATE_CONTINUE;
		}
		VLog.log(TAG, xorDecode(""));
		// wait until a dialog listener decides whether scanning continues
		while(scanState==SCAN_STATE_WAITING){
			try {
				Thread.sleep(300);
			} catch (Exception e) {
				continue;
			}
		}
		VLog.log(TAG, decode("")+scanState);
		VLog.log(TAG, xorDecode(""));
		if(scanState==SCAN_STATE_CONTINUE){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Hands a dialog outcome to BackgroundScan through ScanNotifier when no dialog can be shown.
	 * The intent carries the result code and its message, and result 1200 adds CLEAR_TOP.
	 */
	private void startBackgroundScan(int result, String msg) {
		Intent intent = new Intent();
		intent.setClass(BackgroundScanActivity.this, BackgroundScan.class);
		intent.putExtra(xorDecode(""), true);
		intent.putExtra(decode(""), scanTarget);
		intent.putExtra(xorDecode(""), false);
		intent.putExtra(decode(""), isPersistent);
		intent.putExtra(xorDecode(""), autoDismiss);
		intent.putExtra(decode(""), result);
		intent.putExtra(xorDecode(""), msg);
		if(result == 1200){
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}	
		ScanNotifier.handleDetectionIntent(BackgroundScanActivity.this, intent);
	}
	
	private boolean useDialog = true;
	/**
	 * Returns the index after the stored maximum, or wraps to 0 when that index is past the end.
	 * For a list of 5 with a stored maximum of 3 the result is 4; with a stored maximum of 4 it is
	 * 0.
	 */
	private int computeStartIndex(int size) {
		int index = ExtraKeys.getBannerMaxIndex(getApplicationContext())+1;
		return (size-1)<index ? 0 : index;
	}

	/**
	 * Fills the bottom banner strip. The image list must be the same size as
	 * Global.mainBtmBanners, because both lists are read with the same index.
	 */
	@Override
	public void onSetBannerImage(String key, List bannerImages) {
		if(bannerImages != null && bannerImages.size() >= 1) {
			if(key.equals(decode(""))) {
				VLog.log(TAG, xorDecode(""));
				LinearLayout bannerLayout = (LinearLayout) findViewById(getResourceId(decode(""), xorDecode("")));
				LinearLayout bannerMarginLayout = (LinearLayout) findViewById(getResourceId(decode(""), xorDecode("")));
				bannerLayout.setVisibility(View.VISIBLE);
				bannerMarginLayout.setVisibility(View.VISIBLE);
				if(ExtraKeys.getBannerCount(getApplicationContext()) >= 1) {
					if(Global.mainBtmBanners.size() != bannerImages.size()) return;
					int index;
					int startIdx = index = computeStartIndex(bannerImages.size());
					int shownCount = 0;
					// Walks the banners in a circle from the start index. Banners whose package is
					// already installed are skipped, and the loop stops once getBannerCount
					// entries are shown or it has gone all the way round.
					do {
						if(!CommonUtil.isBannerUrlPkgInstalled(getApplicationContext(), ((ScanInfo)Global.mainBtmBanners.get(index)).getSignature())) {
							Bitmap img = (Bitmap) bannerImages.get(index);
							ScanInfo si = (ScanInfo) Global.mainBtmBanners.get(index);
							LinearLayout entry = (LinearLayout) getLayoutInflater().inflate(getResourceId(decode(""), xorDecode("")), null);
							TextView title = (TextView)entry.findViewById(getResourceId(decode(""), xorDecode("")));
							TextView content = (TextView)entry.findViewById(getResourceId(decode(""), xorDecode("")));
							ImageView bannerImg = (ImageView)entry.findViewById(getResourceId(decode(""), xorDecode("")));
							if (Build.VERSION.SDK_INT >= 21) {
								bannerImg.setClipToOutline(true);
							}
							title.setText(si.getName());
							content.setText(si.getHash());
							bannerImg.setImageBitmap(img);
							shownCount++;
							entry.setOnClickListener(new BannerClickListener(this, si));
							bannerLayout.addView(entry);
						}
						// While exactly one banner has been shown, the current index is saved on
						// every pass. With a count of 1 the loop breaks right away, so the saved
						// index is that of the shown banner.
						if(shownCount == 1) {
							ExtraKeys.setBannerIndex(getApplicationContext(), index);
						}
						if(shownCount >= ExtraKeys.getBannerCount(getApplicationContext())) {
							break;
						}
						index++;
						if(index >= bannerImages.size()) index = 0;
					} while(index != startIdx);
					// If every banner was skipped, the strip and its margin are hidden again.
					if(shownCount < 1) {
						bannerLayout.setVisibility(View.GONE);
						bannerMarginLayout.setVisibility(View.GONE);
					}
					return;
				}
			}
			return;
		}
	}
	
	/**
	 * The result notification is posted first. In background mode the outcome is forwarded to
	 * BackgroundScan through ScanNotifier and the built dialog is not shown.
	 */
	public void showScanResultDialog(){
		showScanNotification();
		resultDialog = new AlertDialog.Builder(BackgroundScanActivity.this)
		.setTitle(getString(getResourceId(xorDecode(""), decode(""))))
		.setMessage(getString(getResourceId(xorDecode(""), decode(""))))
		.setCancelable(false)
		.setPositiveButton(xorDecode(""), new ScanDialogOkListener(this))
		.setNegativeButton(decode(""), new ScanResultCancelListener(this))
		.create();
		if(Global.bBackgroundScan == 1) {
			Intent intent = new Intent(this, BackgroundScan.class);
			intent.putExtra(xorDecode(""), scanTarget);
			intent.putExtra(decode(""), false);
			intent.putExtra(xorDecode(""), isPersistent);
			intent.putExtra(decode(""), autoDismiss);
			intent.putExtra(xorDecode(""), useSystemCheck);
			ScanNotifier.handleDetectionIntent(this, intent);
			return;
		}
		if(!isFinishing() && resultDialog != null) resultDialog.show();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Reads an image from the class's resources at the given path, with a fixed prefix added, and
	 * decodes it into a drawable. A failed close is logged and the drawable is still returned.
	 */
	public static Drawable loadDrawable(Class clazz, String absolutePath) {
		InputStream input = clazz.getResourceAsStream(xorDecode("")+ absolutePath);
		BitmapDrawable bmd = new BitmapDrawable(input);
		try {
			input.close();
			return bmd;
		} catch (IOException e) {
			e.printStackTrace();
			return bmd;
		}
	}
	
	/**
	 * Looks up a resource id by type and name in this app's package; Resources.getIdentifier
	 * returns 0 when no match exists.
	 */
	public int getResourceId(String type, String name){
		return getResources().getIdentifier(name, type, getPackageName());
	}
	
	/**
	 * Clearing the static reference lets the next showCustomToast create and show a fresh toast.
	 */
	private void dismissToast(){
		if(toast!=null){
			toast.cancel();
			toast = null; 
		}
	}
}
