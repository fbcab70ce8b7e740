/*
 * Updates an antimalware engine and its data files on an Android device, combining update info
 * from the server, locally stored info, and the SDK's Updater. The server map (updateInfo) is
 * loaded lazily through cancel(), and the local map (localInfo) is loaded in the constructor; the
 * version checks read both, and each download step writes localInfo back through
 * Util.saveProperties. runUpdate runs a fixed chain: a licensed patch download and decompress, an
 * engine download that renames and loads a native file, and an SDK Updater run that records the
 * engine version and update time. Outcomes go as numbered messages to an UpdateHandler that exists
 * only when built on the main thread, and download percentages go as Bundle messages to a static
 * handler set through setHandler.
 */
package com.solrelia.smartmedic.core;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.bitdefender.antimalware.BDAVException;
import com.bitdefender.antimalware.BDAVSDK;
import com.bitdefender.antimalware.DebuggingLogInterface;
import com.bitdefender.antimalware.UpdateException;
import com.bitdefender.antimalware.Updater;
import com.bitdefender.antimalware.UpdaterProgressInterface;
import com.dalleria.mvaccine.crypto.MultiPrecisionMath;
import com.dalleria.mvaccine.crypto.CipherWrapper;
import com.dalleria.mvaccine.crypto.SignedMessage;
import com.dalleria.mvaccine.crypto.RecordCodec;
import com.solrelia.smartmedic.CompressionUtil;
import com.solrelia.smartmedic.NetworkNotAvailableException;
import com.solrelia.smartmedic.SmartMedic;
import com.solrelia.smartmedic.SmartMedicUpdater;
import com.solrelia.smartmedic.VLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Map;

/**
 * Serves as the public updater and also as the SDK progress callback; isAutoUpdate registers this
 * instance with each Updater it creates, so downloadingFile is called during updater.execute().
 */
public final class SmartMedicUpdaterImpl implements SmartMedicUpdater, UpdaterProgressInterface {

	/**
	 * Static, so setHandler on any instance replaces the target for every instance and for the
	 * static sendProgress; progress messages are dropped while it is null.
	 */
	static Handler progressHandler;

	Context context;

	BDAVSDK engine;

	Updater updater;

	/**
	 * Stays null until cancel() loads it; isUpdateNeeded and isConnected read it without a null
	 * check, so init(), isReady() or isLatestVersion() must run first.
	 */
	Map updateInfo = null;
	/**
	 * Filled by loadLocalInfo in the constructor; it stays null if that load throws, and most
	 * getters read it directly.
	 */
	Map localInfo = null;

	String updateUrl;
	int status = 0;
	/**
	 * Static and shared by all instances; the constructor sets a default only when no instance has
	 * set it yet.
	 */
	private static String baseUrl;

	/**
	 * Provides the online check plus the wifi-toggle and auto-connect flags that several setters
	 * and getters forward to.
	 */
	AutoConnections autoConnections;

	private static final String EMPTY_P = "";
	private static final String EMPTY_A = "";
	private static final String EMPTY_X = "";

	SmartMedicUpdater.OnUpdateListener updateListener;

	String pendingText;

	Map cachedInfo = null;

	/**
	 * Non-null only when the constructor ran on the main looper; every send is guarded, so on
	 * other threads the numbered outcome messages are silently skipped.
	 */
	UpdateHandler updateHandler = null;

	UpdateDao updateDao;
	ConfigDao configDao;
	/**
	 * Gates isAutoUpdate only; it is set by setEnabledFlag, while setEnabled changes the
	 * auto-connect flag instead.
	 */
	boolean enabled;

	boolean initialized;
	boolean ready;

	/**
	 * The config must be loaded before loadProperties and the DAOs are used; a failed config load
	 * is printed and ignored, so construction always continues.
	 */
	public SmartMedicUpdaterImpl(Context context) {
		this.context = context;
		configDao = new ConfigDao();
		try {
			configDao.load(context);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		if (baseUrl == null) {
			baseUrl = EMPTY_A;
		}
		loadProperties(context);
		VLog.log(EMPTY_X, MultiPrecisionMath.xorText(""));
		VLog.log(EMPTY_X, MultiPrecisionMath.xorText("") + Constants.site_id);

		updateDao = new UpdateDao();
		autoConnections = new AutoConnections(context);
		enabled = true;
		if (Constants.debug) {
			Log.d(EMPTY_P, MultiPrecisionMath.xorText(""));
		}
		// Must follow the creation of updateDao, which it reads; an exception is printed and
		// leaves localInfo null.
		loadLocalInfo();
		// Looper.myLooper() returns null on a thread without a looper, so the comparison fails
		// there and no UpdateHandler is made.
		Looper looper = Looper.myLooper();
		if (looper == Looper.getMainLooper()) {
			updateHandler = new UpdateHandler();
		}
	}

	@Override
	public void setUpdateUrl(String url) {
		// Appends the separator only when it is missing, so a URL that already ends with it is not
		// doubled.
		if (!url.endsWith(EMPTY_P)) {
			url += EMPTY_P;
		}
		// Writes the global server URLs in Constants, so every later download from any instance
		// uses the new base.
		Constants.comServerUrl = url + MultiPrecisionMath.xorText("");
		Constants.patchServerUrl = url + MultiPrecisionMath.xorText("");
		Constants.engineServerUrl = url + MultiPrecisionMath.xorText("");
	}

	/**
	 * Keeps the license key and site id in sync with shared storage in both directions: a
	 * non-empty constant is saved, otherwise a non-empty stored value is copied into the constant.
	 * For example, with license_key empty and "abc" stored, Constants.license_key becomes "abc";
	 * an empty or missing stored value leaves it unchanged.
	 */
	void loadProperties(Context context) {
		ShareProperty shareProperty = ShareProperty.getInstance(context);
		if (Constants.license_key.length() > 0) {
			shareProperty.setProperty(MultiPrecisionMath.xorText(""), Constants.license_key);
		}
		else {
			String value = shareProperty.getProperty(MultiPrecisionMath.xorText(""));
			if (value != null && value.length() > 0) {
				Constants.license_key = value;
			}
		}
		if (Constants.site_id.length() > 0) {
			shareProperty.setProperty(MultiPrecisionMath.xorText(""), Constants.site_id);
		}
		else {
			String value = shareProperty.getProperty(MultiPrecisionMath.xorText(""));
			if (value != null && value.length() > 0) {
				Constants.site_id = value;
			}
		}
	}

	@Override
	public void setUpdateListener(OnUpdateListener listener) {
		this.updateListener = listener;
	}

	@Override
	public void setBaseUrl(String baseUrl) {
		// The field is static, so assigning through this changes the base URL for every instance.
		this.baseUrl = baseUrl;
		VLog.log(null, MultiPrecisionMath.xorText("") + this.baseUrl);
	}

	/**
	 * Gets its result through init(), which throws NetworkNotAvailableException when offline and
	 * loads updateInfo on first use, then reads one entry of the server map; isReady compares this
	 * value with getProgress().
	 */
	@Override
	public String getVersion() throws NetworkNotAvailableException {
		if (Constants.debug) {
			Log.d(EMPTY_P, MultiPrecisionMath.xorText(""));
		}
		init();
		if (Constants.debug) {
			Log.d(EMPTY_P, MultiPrecisionMath.xorText("") + (String) updateInfo.get(MultiPrecisionMath.xorText("")));
		}
		return (String) updateInfo.get(MultiPrecisionMath.xorText(""));
	}

	@Override
	public void cancel() {
		if (Constants.debug) {
			Log.d(EMPTY_P, MultiPrecisionMath.xorText(""));
		}
		try {
			updateInfo = updateDao.loadInfo(context);
			if (updateInfo != null) {
				if (Constants.debug) {
					Log.d(EMPTY_P, MultiPrecisionMath.xorText("") + updateInfo);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getLastError() {
		if (Constants.debug) {
			Log.d(EMPTY_P, MultiPrecisionMath.xorText(""));
			localInfo = updateDao.loadLocal(context);
			Log.d(EMPTY_P, MultiPrecisionMath.xorText("") + localInfo.get(MultiPrecisionMath.xorText("")));
		}
		return (String) localInfo.get(MultiPrecisionMath.xorText(""));
	}

	@Override
	public String getUpdateStatus() throws NetworkNotAvailableException {
		if (Constants.debug) {
			Log.d(EMPTY_P, MultiPrecisionMath.xorText(""));
		}
		init();
		if (Constants.debug) {
			Log.d(EMPTY_P, MultiPrecisionMath.xorText("") + (String) updateInfo.get(MultiPrecisionMath.xorText("")));
		}
		return (String) updateInfo.get(MultiPrecisionMath.xorText(""));
	}

	@Override
	public String getDownloadPath() {
		if (Constants.debug) {
			Log.d(EMPTY_P, MultiPrecisionMath.xorText(""));
			Log.d(EMPTY_P, MultiPrecisionMath.xorText("") + (String) localInfo.get(MultiPrecisionMath.xorText("")));
		}
		return (String) localInfo.get(MultiPrecisionMath.xorText(""));
	}

	@Override
	public String getServerVersion() {
		if (Constants.debug) {
			Log.d(EMPTY_P, MultiPrecisionMath.xorText(""));
			localInfo = updateDao.loadLocal(context);
			Log.d(EMPTY_P, MultiPrecisionMath.xorText("") + localInfo.get(MultiPrecisionMath.xorText("")));
		}
		return (String) localInfo.get(MultiPrecisionMath.xorText(""));
	}

	/**
	 * The network check comes first, so when offline the method throws before updateInfo is
	 * touched; the server map is loaded only while it is still null.
	 */
	void init() throws NetworkNotAvailableException {
		boolean isOnline;
		if (Constants.debug) {
			Log.d(EMPTY_P, MultiPrecisionMath.xorText(""));
		}
		isOnline = autoConnections.isOnline();
		if (!isOnline) {
			throw new NetworkNotAvailableException(MultiPrecisionMath.xorText(""));
		}
		if (updateInfo == null) {
			cancel();
		}
	}

	@Override
	public OnUpdateListener getUpdateListener() {
		return updateListener;
	}

	@Override
	public void selectServer(int which) {
		switch (which) {
		case 1:
			baseUrl = EMPTY_A;
			break;
		case 2:
			baseUrl = EMPTY_A;
			break;
		case 3:
			baseUrl = EMPTY_A;
			break;
		}
		VLog.log(null, MultiPrecisionMath.xorText("") + baseUrl);
	}

	private void loadLocalInfo() {
		if (Constants.debug) {
			Log.d(EMPTY_P, MultiPrecisionMath.xorText(""));
		}
		try {
			localInfo = updateDao.loadLocal(context);
			if (Constants.debug) {
				Log.d(EMPTY_P, MultiPrecisionMath.xorText("") + localInfo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setAutoUpdate(boolean autoUpdate) {
		if (Constants.debug) {
			Log.d(EMPTY_P, MultiPrecisionMath.xorText(""));
		}
		autoConnections.setWifiToggleAllowed(autoUpdate);
	}

	@Override
	public String getProgress() {
		if (Constants.debug) {
			Log.d(EMPTY_P, MultiPrecisionMath.xorText(""));
			localInfo = updateDao.loadLocal(context);
			if (Constants.debug) {
				Log.d(EMPTY_P, MultiPrecisionMath.xorText("") + (String) localInfo.get(MultiPrecisionMath.xorText("")));
			}
		}
		return (String) localInfo.get(MultiPrecisionMath.xorText(""));
	}

	@Override
	public void setEnabled(boolean enable) {
		if (Constants.debug) {
			Log.d(EMPTY_P, MultiPrecisionMath.xorText(""));
		}
		autoConnections.setAutoConnect(enable);
	}

	@Override
	public void setEnabledFlag(boolean flag) {
		this.enabled = flag;
	}

	@Override
  public boolean isUpdateNeeded() throws NetworkNotAvailableException {
	  String sdkVersion = null;
	  CompressionUtil compressionUtil = null;
	  if (Constants.debug) {
		  Log.d(EMPTY_P, MultiPrecisionMath.xorText(""));
		  Log.d(EMPTY_P, MultiPrecisionMath.xorText("") + Util.getServerDate());
	  }
	  sdkVersion = (String) this.updateInfo.get(MultiPrecisionMath.xorText(""));
	  String key = (String) this.updateInfo.get(MultiPrecisionMath.xorText(""));
	  String fromDate = (String) this.updateInfo.get(MultiPrecisionMath.xorText(""));
	  String toDate = (String) this.updateInfo.get(MultiPrecisionMath.xorText(""));
	  if (Constants.debug) {
		  Log.d(EMPTY_P, MultiPrecisionMath.xorText("") + sdkVersion);
		  Log.d(EMPTY_P, MultiPrecisionMath.xorText("") + key);
		  Log.d(EMPTY_P, MultiPrecisionMath.xorText("") + fromDate);
		  Log.d(EMPTY_P, MultiPrecisionMath.xorText("") + toDate);
	  }
	  // The license key in the server map must equal Constants.license_key; on a mismatch nothing
	  // is downloaded and message 9 is posted.
	  if (key.equals(Constants.license_key)) {
		  // licensed
		  if (Integer.parseInt(fromDate) > Integer
		      .parseInt(Util.getServerDate())) {
			  if (this.updateHandler != null) {
				  this.updateHandler.sendEmptyMessage(7);
			  }
			  return true;
		  }
		  if (Integer.parseInt(toDate) < Integer.parseInt(Util
		      .getServerDate())) {
			  if (this.updateHandler != null) {
				  this.updateHandler.sendEmptyMessage(8);
			  }
			  return true;
		  }
		  File patchPath = null;
		  File backup = null;
		  boolean needBackup = false;

		  // Premium installs try the first download once, and if it returns null they delete the
		  // stale local file and try a second name, with needBackup set to false; other installs
		  // try only once, with needBackup set to true.
		  if (SmartMedic.isPremium) {
			  patchPath = Util.downloadFile(this.context,
			      Constants.patchServerUrl, sdkVersion + MultiPrecisionMath.xorText(""), sdkVersion
			          + MultiPrecisionMath.xorText(""));
			  if (patchPath == null) {
				  File oldFile = new File(this.context.getFilesDir()
				      .getAbsolutePath()
				      + EMPTY_P
				      + sdkVersion + MultiPrecisionMath.xorText(""));
				  if (oldFile.exists()) {
					  oldFile.delete();
				  }
				  patchPath = Util.downloadFile(this.context,
				      Constants.patchServerUrl, sdkVersion + MultiPrecisionMath.xorText(""),
				      sdkVersion + MultiPrecisionMath.xorText(""));
				  needBackup = false;
			  }
			  else {
				  needBackup = true;
			  }
		  }
		  else {
			  patchPath = Util.downloadFile(this.context,
			      Constants.patchServerUrl, sdkVersion + MultiPrecisionMath.xorText(""), sdkVersion
			          + MultiPrecisionMath.xorText(""));
			  needBackup = true;
		  }
		  if (patchPath != null) {
			  compressionUtil = new CompressionUtil();
			  if (Constants.debug) {
				  Log.d(EMPTY_P, MultiPrecisionMath.xorText("") + patchPath.getAbsolutePath());
			  }
			  new File(patchPath.getAbsolutePath());
			  try {
				  // A failed decompress deletes the archive and returns true, so nothing is
				  // recorded in localInfo.
				  compressionUtil.decompress(patchPath);
			  } catch (IOException e) {
				  e.printStackTrace();
				  patchPath.delete();
				  return true;
			  }
			  patchPath.delete();
			  // The restore step runs only on the premium retry path, where needBackup is false.
			  if (!needBackup) {
				  SmartMedic.restoreBackup(this.context.getFilesDir()
				      .getAbsolutePath()
				      + MultiPrecisionMath.xorText(""), this.context.getFilesDir()
				      .getAbsolutePath()
				      + MultiPrecisionMath.xorText(""));
			  }
			  try {
				  // Records the server version and both bounds, then persists localInfo and saves
				  // the current date in the config.
				  localInfo.put(MultiPrecisionMath.xorText(""), sdkVersion);
				  localInfo.put(MultiPrecisionMath.xorText(""), fromDate);
				  localInfo.put(MultiPrecisionMath.xorText(""), toDate);
				  Util.saveProperties(this.context, MultiPrecisionMath.xorText(""),
				      this.localInfo);

				  // The return value is discarded; in debug mode this call reloads localInfo from
				  // storage right after the save.
				  getProgress();
				  configDao.save(this.context, MultiPrecisionMath.xorText(""),
				      Util.getCurrentDate());
				  if (SmartMedic.isPremium) {
					  // With needBackup true a first download is tried, and any null result (or
					  // needBackup false) leads to one more try under the other name; non-premium
					  // installs try a single name.
					  if (needBackup) {
						  backup = Util.downloadFile(this.context,
						      Constants.patchServerUrl,
						      sdkVersion + MultiPrecisionMath.xorText(""),
						      sdkVersion + MultiPrecisionMath.xorText(""));
					  }
					  if (backup == null) {
						  backup = Util.downloadFile(this.context,
						      Constants.patchServerUrl,
						      sdkVersion + MultiPrecisionMath.xorText(""),
						      sdkVersion + MultiPrecisionMath.xorText(""));
					  }
				  }
				  else {
					  backup = Util.downloadFile(this.context,
					      Constants.patchServerUrl, sdkVersion + MultiPrecisionMath.xorText(""), sdkVersion
					          + MultiPrecisionMath.xorText(""));
				  }

				  if (backup != null) {
					  try {
						  // A failure here is only printed, and the archive is deleted either way.
						  compressionUtil.decompress(backup);
					  } catch (IOException e) {
						  e.printStackTrace();
					  }
					  backup.delete();
					  if (!needBackup) {
						  SmartMedic
						      .restoreBackup(this.context
						          .getFilesDir()
						          .getAbsolutePath()
						          + MultiPrecisionMath.xorText(""),
						          this.context
						              .getFilesDir()
						              .getAbsolutePath()
						              + MultiPrecisionMath.xorText(""));
					  }
				  }

			  } catch (Exception e) {
				  // Any exception in the recording and second-download steps is swallowed, and the
				  // method still returns false.
				  e.printStackTrace();
			  }
			  return false;
		  }
		  if (this.updateHandler != null) {
			  // Message 10 is posted when the first patch download returned null.
			  this.updateHandler.sendEmptyMessage(10);
		  }
		  return true;
	  }
	  VLog.log(null, MultiPrecisionMath.xorText("") + this.updateHandler);
	  if (this.updateHandler != null) {
		  this.updateHandler.sendEmptyMessage(9);
	  }
	  return true;
  }

	@Override
	public boolean isReady() throws NetworkNotAvailableException {
		if (Constants.debug) {
			Log.d(EMPTY_P, MultiPrecisionMath.xorText(""));
		}
		if (updateInfo == null) {
			cancel();
		}
		if (updateInfo != null) {
			if (updateInfo.isEmpty()
			    && Util.getResponseCode().equals(MultiPrecisionMath.xorText(""))) {
				if (updateHandler != null) {
					updateHandler.sendEmptyMessage(13);
				}
				return true;
			}
			else if (updateInfo.isEmpty()) {
				if (updateHandler != null) {
					updateHandler.sendEmptyMessage(12);
				}
				return true;
			}
			String serverVersion = null;
			String localVersion = null;
			try {
				serverVersion = getVersion();
				localVersion = getProgress();
				if (Constants.debug) {
					Log.d(EMPTY_P, MultiPrecisionMath.xorText("") + serverVersion);
					Log.d(EMPTY_P, MultiPrecisionMath.xorText("") + localVersion);
				}

			} catch (NetworkNotAvailableException e) {
				e.printStackTrace();
				throw new NetworkNotAvailableException(EMPTY_A);
			}

			// Identical strings return early without any parsing.
			if (serverVersion.equals(localVersion)) {
				if (Constants.debug) {
					Log.d(EMPTY_P, MultiPrecisionMath.xorText(""));
				}
				return true;
			}
			if (Constants.debug) {
				Log.d(EMPTY_P, MultiPrecisionMath.xorText(""));
			}

			if (serverVersion.equals(MultiPrecisionMath.xorText(""))) {
				return true;
			}

			try {
				// Both versions have the same pattern removed before parsing as integers; for
				// example server "12" and local "10" give 12 > 10, which returns false. A null
				// local version throws NullPointerException here, which is caught and returns
				// true.
				serverVersion = serverVersion.replaceAll(MultiPrecisionMath.xorText(""), EMPTY_A);
				localVersion = localVersion.replaceAll(MultiPrecisionMath.xorText(""), EMPTY_A);
				if (Constants.debug) {
					Log.d(EMPTY_P, MultiPrecisionMath.xorText("") + serverVersion);
					Log.d(EMPTY_P, MultiPrecisionMath.xorText("") + localVersion);
				}

				int serverNumber = Integer.parseInt(serverVersion);
				int localNumber = Integer.parseInt(localVersion);
				if (serverNumber > localNumber) {
					VLog.log(EMPTY_X, MultiPrecisionMath.xorText(""));
					return false;
				}
				else {
					VLog.log(EMPTY_X, MultiPrecisionMath.xorText(""));
					return true;
				}
			} catch (NullPointerException e) {

				return true;
			}

		}
		else {
			if (updateHandler != null) {
				updateHandler.sendEmptyMessage(12);
			}
			return true;
		}
	}

	@Override
	public boolean isConnected() throws NetworkNotAvailableException {
		String cpuNum;
		String updaterPath;
		String sum, sdkVersion, key, fromDate, toDate;
		CompressionUtil compressionUtil = null;

		VLog.log(EMPTY_X, MultiPrecisionMath.xorText(""));
		// Picks one of two name suffixes depending on whether Build.CPU_ABI contains a substring;
		// the suffix becomes part of the old file name built below.
		cpuNum = Build.CPU_ABI.contains(MultiPrecisionMath.xorText("")) ? MultiPrecisionMath.xorText("")
		    : EMPTY_P;

		String cpuArc = Util.getCpuArchitecture(context);

		updaterPath = context.getFilesDir().getAbsolutePath()
		    + EMPTY_P;
		// Read before localInfo is overwritten, so it holds the previously recorded value that
		// later names the old file to delete.
		sum = (String) localInfo.get(MultiPrecisionMath.xorText(""));
		sdkVersion = (String) this.updateInfo.get(MultiPrecisionMath.xorText(""));
		key = (String) this.updateInfo.get(MultiPrecisionMath.xorText(""));
		fromDate = (String) this.updateInfo.get(MultiPrecisionMath.xorText(""));
		toDate = (String) this.updateInfo.get(MultiPrecisionMath.xorText(""));
		if (Constants.debug) {
			Log.d(EMPTY_P, MultiPrecisionMath.xorText("") + sum);
			Log.d(EMPTY_P, MultiPrecisionMath.xorText("") + sdkVersion);
			Log.d(EMPTY_P, MultiPrecisionMath.xorText("") + key);
			Log.d(EMPTY_P, MultiPrecisionMath.xorText("") + fromDate);
			Log.d(EMPTY_P, MultiPrecisionMath.xorText("") + toDate);
			Log.d(EMPTY_P, MultiPrecisionMath.xorText("")
			    + Util.getServerDate());
		}
		// The same license and date checks as isUpdateNeeded, posting 7, 8 or 9.
		if (key.equals(Constants.license_key)) {
			if (Integer.parseInt(fromDate) > Integer
			    .parseInt(Util.getServerDate())) {
				if (updateHandler != null) {
					updateHandler.sendEmptyMessage(7);
				}
				return true;
			}
			if (Integer.parseInt(toDate) < Integer.parseInt(Util
			    .getServerDate())) {
				if (updateHandler != null) {
					updateHandler.sendEmptyMessage(8);
				}
				return true;
			}
			File engineFile = Util.downloadFile(context,
			    Constants.engineServerUrl, sdkVersion + MultiPrecisionMath.xorText("")
			        + cpuArc + MultiPrecisionMath.xorText(""), sdkVersion + MultiPrecisionMath.xorText(""));
			if (engineFile != null) {
				compressionUtil = new CompressionUtil();
				if (Constants.debug) {
					Log.d(EMPTY_P, MultiPrecisionMath.xorText("") + engineFile.getAbsolutePath());
				}
				new File(engineFile.getAbsolutePath());
				try {
					compressionUtil.decompress(engineFile);
				} catch (IOException e) {
					e.printStackTrace();
					// A failed decompress deletes the archive and returns true before any rename
					// or recording.
					engineFile.delete();
					return true;
				}
				engineFile.delete();
				File oldPath = new File(updaterPath + MultiPrecisionMath.xorText("")
				    + cpuNum + MultiPrecisionMath.xorText(""));
				if (Constants.debug) {
					Log.d(EMPTY_P, MultiPrecisionMath.xorText("")
					    + oldPath.getAbsolutePath());
				}
				try {
					configDao.save(context, MultiPrecisionMath.xorText(""),
					    Util.getCurrentDate());
					if (Constants.debug) {
						Log.d(EMPTY_P, MultiPrecisionMath.xorText("")
						    + getProgress());
					}
					File newPath = new File(updaterPath + MultiPrecisionMath.xorText("")
					    + sdkVersion + MultiPrecisionMath.xorText(""));
					if (Constants.debug) {
						Log.d(EMPTY_P, MultiPrecisionMath.xorText("")
						    + oldPath.getAbsolutePath());
						Log.d(EMPTY_P, MultiPrecisionMath.xorText("")
						    + newPath.getAbsolutePath());
						Log.d(EMPTY_P, MultiPrecisionMath.xorText("")
						    + oldPath.getAbsolutePath());
						Log.d(EMPTY_P, MultiPrecisionMath.xorText("")
						    + newPath.getAbsolutePath());
					}
					// The result of renameTo is not checked, so the load below runs even if the
					// rename failed.
					oldPath.renameTo(newPath);
					localInfo.put(MultiPrecisionMath.xorText(""), sdkVersion);
					localInfo.put(MultiPrecisionMath.xorText(""), fromDate);
					localInfo.put(MultiPrecisionMath.xorText(""), toDate);
					Util.saveProperties(context, MultiPrecisionMath.xorText(""), localInfo);
					// Saves the getProgress() value, read from localInfo after the new version was
					// put and persisted.
					configDao.save(context, MultiPrecisionMath.xorText(""),
					    getProgress());

					if (Constants.debug) {
						Log.d(EMPTY_P, MultiPrecisionMath.xorText("")
						    + newPath.getAbsolutePath());
					}
					// Loads the renamed file as the native engine library.
					SmartMedicJni.load(newPath
					    .getAbsolutePath());
					engineFile = Util
					    .downloadFile(
					        context,
					        Constants.engineServerUrl,
					        sdkVersion
					            + MultiPrecisionMath.xorText("")
					            + cpuArc
					            + MultiPrecisionMath.xorText(""),
					        sdkVersion
					            + MultiPrecisionMath.xorText(""));
					if (engineFile != null) {
						try {
							compressionUtil.decompress(engineFile);
						} catch (IOException e) {
							e.printStackTrace();
						}
						engineFile.delete();
					}

					if (Constants.debug) {
						Log.d(EMPTY_P, MultiPrecisionMath.xorText("")
						    + sum);
						Log.d(EMPTY_P, MultiPrecisionMath.xorText("")
						    + sdkVersion);
					}
					// Removes the file built from the previous value kept in sum, after the new
					// version has been loaded.
					File deleteFile = new File(updaterPath + MultiPrecisionMath.xorText("")
					    + sum + MultiPrecisionMath.xorText(""));
					if (deleteFile.exists()) {
						deleteFile.delete();
					}
				} catch (NetworkNotAvailableException e) {

					e.printStackTrace();
					throw new NetworkNotAvailableException(EMPTY_A);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return false;
			}

			if (updateHandler != null) {
				// Message 11 is posted when the engine download returned null.
				updateHandler.sendEmptyMessage(11);
			}
			return true;
		}

		if (updateHandler != null) {
			updateHandler.sendEmptyMessage(9);
		}
		return true;
	}

	@Override
	public boolean isAutoUpdate() {
		if (!enabled) {
			return false;
		}
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		ObjectInputStream ois = null;
		try {
			String path = context.getFilesDir().getAbsolutePath()
			    + EMPTY_P;
			new File(path).mkdirs();
			path += MultiPrecisionMath.xorText("");
			File f = new File(path);
			boolean updating = false;
			// a stored marker object stops the engine update
			if (f.exists()) {
				fis = new FileInputStream(path);
				bis = new BufferedInputStream(fis);
				ois = new ObjectInputStream(bis);
				String s = ois.readObject().toString();
				updating = MultiPrecisionMath.xorText("").equals(s);
				if (updating) {
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
				if (bis != null) {
					bis.close();
				}
				if (ois != null) {
					ois.close();
				}
			} catch (Exception e) {
				e.getMessage();
			}
		}
		String path = context.getApplicationContext().getFilesDir()
		    .getPath()
		    + MultiPrecisionMath.xorText("");
		String cacheDir = context.getApplicationContext().getCacheDir()
		    .getAbsolutePath();
		// Fetches remote config into the Updater's working folder before the Updater is set up;
		// the result is not used here.
		Util.fetchRemoteConfig(path + MultiPrecisionMath.xorText(""));

		String cpuArc = null;
		if (Build.CPU_ABI.contains(MultiPrecisionMath.xorText(""))) {
			cpuArc = MultiPrecisionMath.xorText("");
		}
		else {
			cpuArc = MultiPrecisionMath.xorText("");
		}
		VLog.log(null, MultiPrecisionMath.xorText("") + baseUrl + cpuArc);

		// A new Updater is created on every call; its debug log listener is attached only when
		// DUALdebug is set.
		updater = new Updater();
		if (Constants.DUALdebug) {
			updater.setDebugLevel(3);
			updater.setDebugListener(new DebuggingLogInterface() {
				@Override
				public void addLog(String x) {
					VLog.log(CipherWrapper.xorDecode(""), x);
				}
			});
		}
		updater.setPath(path);
		// Sends per-file download progress from execute() to downloadingFile on this instance.
		updater.setProgressListener(this);
		try {
			// The update URL is the shared baseUrl followed by the architecture suffix chosen
			// above; a rejected URL ends the method with false.
			updater.setURL(baseUrl + cpuArc, null);
		} catch (UpdateException e) {
			e.printStackTrace();
			return false;
		}
		updater.setTempPath(cacheDir);
		try {
			updater.execute();
		} catch (UpdateException e) {
			e.printStackTrace();
			return false;
		} catch (OutOfMemoryError e) {
			FileOutputStream fos = null;
			BufferedOutputStream bos = null;
			ObjectOutputStream oos = null;

			// store a marker object after running out of memory
			try {
				String markerPath = context.getFilesDir()
				    .getAbsolutePath()
				    + EMPTY_P;
				new File(markerPath).mkdirs();
				markerPath += MultiPrecisionMath.xorText("");
				File f = new File(markerPath);
				if (!f.exists()) {
					f.createNewFile();
				}
				fos = new FileOutputStream(markerPath);
				bos = new BufferedOutputStream(fos);
				oos = new ObjectOutputStream(bos);
				oos.writeObject(MultiPrecisionMath.xorText(""));
				oos.flush();
			} catch (IOException ex) {
				// ignored
			} finally {
				try {
					if (oos != null) {
						oos.close();
					}
					if (bos != null) {
						bos.close();
					}
					if (fos != null) {
						fos.close();
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			return false;
		}

		try {
			// Starts the engine on the updated files only to read its version and GMT update time,
			// destroys it, and then persists localInfo with both values.
			this.engine = Util.initBdav(this.context, path,
			    cacheDir);
			this.localInfo.put(MultiPrecisionMath.xorText(""), this.engine.getEngineVersion());
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
			    MultiPrecisionMath.xorText(""));
			String date = simpleDateFormat.format(this.engine
			    .getEngineUpdateTimeGMT());
			this.localInfo.put(MultiPrecisionMath.xorText(""), date);
			if (Constants.debug) {
				Log.d(EMPTY_P, MultiPrecisionMath.xorText("")
				    + this.localInfo.get(MultiPrecisionMath.xorText("")));
				Log.d(EMPTY_P, MultiPrecisionMath.xorText("") + date);
			}
			this.engine.destroy();
			this.engine = null;
			Util.saveProperties(this.context, MultiPrecisionMath.xorText(""), this.localInfo);
		} catch (BDAVException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public boolean isLatestVersion() throws NetworkNotAvailableException {
		if (Constants.debug) {
			Log.d(EMPTY_P, MultiPrecisionMath.xorText(""));
		}
		if (updateInfo == null) {
			cancel();
		}
		if (updateInfo != null) {
			if (updateInfo.isEmpty()
			    && Util.getResponseCode().equals(MultiPrecisionMath.xorText(""))) {
				if (updateHandler != null) {
					updateHandler.sendEmptyMessage(13);
				}
				return true;
			}
			else if (updateInfo.isEmpty()) {
				if (updateHandler != null) {
					updateHandler.sendEmptyMessage(12);
				}
				return true;
			}
			if (Constants.debug) {
				Log.d(EMPTY_P, MultiPrecisionMath.xorText("") + localInfo);
				Log.d(EMPTY_P, MultiPrecisionMath.xorText("") + updateInfo);
			}

			String serverVersion = null;
			String localVersion = null;
			try {
				serverVersion = getUpdateStatus();
				localVersion = getDownloadPath();
				if (Constants.debug) {
					Log.d(EMPTY_P, MultiPrecisionMath.xorText("") + serverVersion);
					Log.d(EMPTY_P, MultiPrecisionMath.xorText("") + localVersion);
				}

			} catch (NetworkNotAvailableException e) {
				e.printStackTrace();
				throw new NetworkNotAvailableException(EMPTY_A);
			}

			if (serverVersion.equals(localVersion)) {
				if (Constants.debug) {
					Log.d(EMPTY_P, MultiPrecisionMath.xorText(""));
				}
				return true;
			}
			if (Constants.debug) {
				Log.d(EMPTY_P, MultiPrecisionMath.xorText(""));
			}

			if (serverVersion.equals(MultiPrecisionMath.xorText(""))) {
				return true;
			}

			try {
				serverVersion = serverVersion.replaceAll(MultiPrecisionMath.xorText(""), EMPTY_A);
				localVersion = localVersion.replaceAll(MultiPrecisionMath.xorText(""), EMPTY_A);
				if (Constants.debug) {
					Log.d(EMPTY_P, MultiPrecisionMath.xorText("") + serverVersion);
					Log.d(EMPTY_P, MultiPrecisionMath.xorText("") + localVersion);
				}

				int serverNumber = Integer.parseInt(serverVersion);
				int localNumber = Integer.parseInt(localVersion);
				return serverNumber <= localNumber ? true : false;
			} catch (NullPointerException e) {

				return true;
			}

		}
		else {
			if (updateHandler != null) {
				updateHandler.sendEmptyMessage(12);
			}
			return true;
		}
	}

	@Override
	public boolean isUpdateRunning() {
		if (Constants.debug) {
			Log.d(EMPTY_P, MultiPrecisionMath.xorText(""));
		}
		return autoConnections.isWifiToggleAllowed();
	}

	@Override
	public void runUpdate() throws NetworkNotAvailableException {
		if (Constants.debug) {
			Log.d(EMPTY_P, MultiPrecisionMath.xorText(""));
		}
		if (updateListener != null) {
			updateListener.onProgress(EMPTY_A, 1);
		}
		isUpdateNeeded();
		isConnected();
		isAutoUpdate();

		if (updateListener != null) {
			String date = Util.getCurrentDate();
			updateListener.onComplete(EMPTY_A, date);
		}

	}

	@Override
	public boolean isCancelled() {
		if (Constants.debug) {
			Log.d(EMPTY_P, MultiPrecisionMath.xorText(""));
		}
		return autoConnections.isOnline();
	}

	@Override
	public void downloadingFile(String nextFileName, int byteSoFar, int totalSize) {
		Bundle data;
		int percent = (int) (((long) byteSoFar * 100) / totalSize);
		Message msg = new Message();
		data = new Bundle();
		data.putInt(MultiPrecisionMath.xorText(""), percent);
		msg.obj = data;
		if (progressHandler != null) {
			progressHandler.sendMessage(msg);
		}
	}

	/**
	 * A static variant that also puts the raw byte count and total into the Bundle, and logs when
	 * no progress handler is set.
	 */
	public static void sendProgress(String nextFileName, int byteSoFar, int totalSize) {
		Bundle data;
		int percent = (int) (((long) byteSoFar * 100) / totalSize);
		Message msg = new Message();
		data = new Bundle();
		data.putInt(MultiPrecisionMath.xorText(""), percent);
		data.putInt(MultiPrecisionMath.xorText(""), byteSoFar);
		data.putInt(MultiPrecisionMath.xorText(""), totalSize);
		msg.obj = data;
		if (progressHandler != null) {
			progressHandler.sendMessage(msg);
		}
		else {
			VLog.log(EMPTY_X, MultiPrecisionMath.xorText(""));
		}
	}

	@Override
	public void setHandler(Handler handler) {
		progressHandler = handler;

	}

	/**
	 * Built with the default constructor on the main looper, so its messages and Toasts run on the
	 * main thread. Codes 7, 8, 9 and 13 show a Toast, 12 logs only in debug mode, and 10 and 11 do
	 * nothing.
	 */
	final class UpdateHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (Constants.debug) {
				Log.d(EMPTY_P, SignedMessage.xorDecode(""));
			}

			if (msg.what == 7) {
				Toast.makeText(context, RecordCodec.decodeString(""), Toast.LENGTH_SHORT).show();
			}
			else if (msg.what == 8) {
				Toast.makeText(context, SignedMessage.xorDecode(""), Toast.LENGTH_SHORT).show();
			}
			else if (msg.what == 9) {
				Toast.makeText(context, RecordCodec.decodeString(""), Toast.LENGTH_SHORT).show();
			}
			else if (msg.what == 10) {
			}
			else if (msg.what == 11) {
			}
			else if (msg.what == 12) {
				if (Constants.debug) {
					Log.e(EMPTY_X, SignedMessage.xorDecode(""));
				}
			}
			else if (msg.what == 13) {
				Toast.makeText(context, RecordCodec.decodeString(""), Toast.LENGTH_SHORT).show();
			}
		}

	}

}
