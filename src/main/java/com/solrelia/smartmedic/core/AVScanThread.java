package com.solrelia.smartmedic.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bitdefender.antimalware.BDAVException;
import com.bitdefender.antimalware.BDAVSDK;
import com.bitdefender.antimalware.BDAVScanner;
import com.dalleria.mvaccine.crypto.RecordCodec;
import com.dalleria.mvaccine.crypto.SignedMessage;

import java.io.File;
import java.util.List;

/**
 * Thread storing the logic for scanning the external storage folder and the installed applications.
 *  
 */
public final class AVScanThread extends Thread {

	/**
	 * Scan result : clean
	 */
	public static final int SCAN_CLEAN = 1;

	/**
	 * Scan result : threat found
	 */
	public static final int SCAN_THREAT_FOUND = 2;

	/**
	 * Scan result : suspicious
	 */
	public static final int SCAN_SUSPICIOUS = 3;
	private Activity activity = null;
	private BDAVSDK antivirusSdk = null;

	private Handler handler;
	private boolean cancelled = false;
	private int scanMode = 1;

	public final static int MAX_SCAN_THREADS = 100;

	BDScanThread[] scanThreads = new BDScanThread[MAX_SCAN_THREADS];

	/**
	 * Constructor
	 * 
	 * @param handler
	 */
	public AVScanThread(Handler handler, Activity activity) {
		this.handler = handler;
		this.activity = activity;
	}

	/**
	 * Cancels the scan process. To be called when the user wants to abort the current scanning process.
	 */
	public void cancel() {
		synchronized (this) {
			cancelled = true;
		}

		try {
			antivirusSdk.stopActiveScans();
		} catch (BDAVException e) {
		}
	}

	/**
	 * Scans a file and reports the results.
	 * 
	 * @param path The path to the file to be scanned.
	 * @param name The label reported together with the result.  
	 * @param percent The progress of the scanning process.
	 */
	private void scanFileAndReport(String path, String name, int percent) {
		int result;
		String resultText;

		try {
			// scan the file 
			BDAVScanner scan = antivirusSdk.createScanner();
			result = scan.scanFile(path, 0);
			if ((result == SCAN_THREAT_FOUND) || (result == SCAN_SUSPICIOUS)) {
				resultText = result == SCAN_THREAT_FOUND ? SignedMessage.xorDecode("")
						: RecordCodec.decodeString("");

				switch (scan.getThreatType()) {
				case 2:
					resultText += SignedMessage.xorDecode("");
					break;
				case 5:
					resultText += RecordCodec.decodeString("");
					break;
				case 3:
					resultText += SignedMessage.xorDecode("");
					break;
				case 4:
					resultText += RecordCodec.decodeString("");
					break;
				default:
					resultText += SignedMessage.xorDecode("");
					break;
				}

				// get the threat name 
				resultText += scan.getThreatName();
			} else if (result == SCAN_CLEAN) {
				// the file is clean
				resultText = RecordCodec.decodeString("");
			} else {
				// any other scan result 
				resultText = SignedMessage.xorDecode("");
			}
		} catch (BDAVException e) {
			resultText = RecordCodec.decodeString("") + e.getCode();
		}

		String txt = name + SignedMessage.xorDecode("") + resultText;

		//here send message
		Message msg = new Message();
		Bundle b = new Bundle();
		b.putString(RecordCodec.decodeString(""), txt);
		b.putInt(SignedMessage.xorDecode(""), percent);
		msg.obj = b;

		handler.sendMessage(msg);
	}

	/**
	 * Scans the installed applications.
	 */
	private void scanInstalledApps() {
		String name;
		int count = 0;
		int size;
		List<ApplicationInfo> list;

		// read the list of installed applications
		list = activity.getPackageManager().getInstalledApplications(1);

		if (scanMode == 2) {
			//get the applications that are active
			ActivityManager am = (ActivityManager) activity
					.getSystemService(RecordCodec.decodeString(""));
			List<ActivityManager.RunningAppProcessInfo> applist = am
					.getRunningAppProcesses();

			for (int i_apps = 0; i_apps < list.size(); i_apps++) {
				name = list.get(i_apps).packageName;
				boolean flag = false;
				for (ActivityManager.RunningAppProcessInfo running : applist) {
					for (String s : running.pkgList) {
						if (s.equals(name)) {
							flag = true;
							break;
						}
					}
				}
				if (!flag) {
					list.remove(i_apps);
					i_apps--;
				}

			}
		}
		// number of applications to be scanned
		size = list.size();

		//initialise scan, send message
		Message msg = new Message();
		Bundle b = new Bundle();
		b.putInt(SignedMessage.xorDecode(""), size);
		msg.obj = b;
		handler.sendMessage(msg);

		// go through each application present in the list and scan the application package file
		for (ApplicationInfo app : list) {
			// stop if the scan was cancelled
			if (cancelled == true)
				return;

			// generating package name
			count++;
			name = RecordCodec.decodeString("") + app.packageName;

			queueScan(app.publicSourceDir, name, (count * 100) / size);
		}
	}

	/**
	 * Scans a directory recursively.
	 * 
	 * @param directory The directory to be scanned.
	 * @throws Exception
	 */
	private void scanDirectory(File directory) throws Exception {
		// this method will throw an exception if the cancel value is true
		checkCancelled();

		// check if directory is specified
		if (directory == null)
			return;

		// get the children 
		File[] children = directory.listFiles();
		if (children == null)
			return;

		// scan the archives present in the directory
		for (File child : children) {
			// scan directory names recursively 
			if (child.isDirectory()) {
				scanDirectory(child.getAbsoluteFile());
			} else if (child.isFile()) {
				File file = child;

				// check the file extension
				if ((file.getName().toLowerCase().endsWith(RecordCodec.decodeString("")))) {
					// get the file path 
					String path = file.getAbsolutePath();
					// generating file names
					String name = SignedMessage.xorDecode("") + file.getAbsolutePath();
					// scan the file
					scanFileAndReport(path, name, 1);
				}
			}
		}
	}

	boolean allThreadsIdle() {
		int i;
		for (i = 0; i < MAX_SCAN_THREADS; i++) {
			if (scanThreads[i].queueSize() != 0)
				return false;
		}
		return true;
	}

	/**
	 * Adds a file to the scan queue.
	 * 
	 * @param path The file path.
	 * @param name The file name.
	 * @param percent The percent of progress.
	 */
	private void queueScan(String path, String name, int percent) {
		try {
			BDAVScanner scanner = antivirusSdk.createScanner();
			dispatchScan(path, scanner, name, percent);
		} catch (BDAVException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Initialize the SDK and the scanning threads.
	 * 
	 * @param context The context.
	 */
	public void initialize(Context context, String configfile,
			String nativeLibsDir) throws BDAVException, UnsatisfiedLinkError {

		// create the SDK main instance
		antivirusSdk = Util.initBdav(context, configfile, nativeLibsDir);

		// create and initialize the scanning threads.
		for (int i = 0; i < MAX_SCAN_THREADS; i++) {
			scanThreads[i] = new BDScanThread();
			scanThreads[i].start();
		}
	}

	@Override
	public void run() {
		cancelled = false;

		// scan the directories based on the scan mode.
		switch (scanMode) {
		case 1: // scan the installed applications 
			scanInstalledApps();
			break;
		case 2: // scan the running applications
			scanInstalledApps();
			break;

		default: // scan recursively the external storage
			scanExternalStorage();
			break;
		}

		// wait for all the pending scans 
		while (allThreadsIdle() != true) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// inform the interface thread that the scan is done
		Message msg = new Message();
		Bundle b = new Bundle();
		b.putString(RecordCodec.decodeString(""), SignedMessage.xorDecode(""));
		msg.obj = b;

		handler.sendMessage(msg);
	}

	/**
	 * Adds a file to be scanned. The method blocks until a file can be added to the queue.
	 * 
	 * @param path The file path.
	 * @param scanner The <code>BDAVScanner</code> instance.
	 * @param name The file name.
	 * @param percent The percent of progress.
	 */
	private void dispatchScan(String path, BDAVScanner scanner, String name,
			int percent) {
		while (true) {
			int i;

			for (i = 0; i < MAX_SCAN_THREADS; i++) {
				if (scanThreads[i].queueSize() == 0) {
					scanThreads[i].enqueue(path, scanner, name, percent,
							handler);
					Log.d(RecordCodec.decodeString(""), SignedMessage.xorDecode("") + i + RecordCodec.decodeString("")
							+ name);
					return;
				}
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Check for cancellation.
	 * 
	 * @throws Exception
	 */
	private void checkCancelled() throws Exception {
		synchronized (this) {
			if (cancelled)
				throw new Exception();
		}
	}

	/**
	 * Scans the external storage directory.
	 */
	private void scanExternalStorage() {
		// scan the external storage
		try {
			scanDirectory(Environment.getExternalStorageDirectory());
		} catch (Exception dummy) {
		}
	}

	/**
	 * Sets the scan mode. The default is 1.
	 * 
	 * @param mode 1 to scan the installed applications, 2 to scan the running applications and any other value to scan the external storage.
	 */
	public void setScanMode(int mode) {
		this.scanMode = mode;
	}
}
