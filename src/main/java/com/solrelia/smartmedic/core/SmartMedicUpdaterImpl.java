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
import com.dalleria.mvaccine.crypto.SecureChannel3;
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

public final class SmartMedicUpdaterImpl implements SmartMedicUpdater, UpdaterProgressInterface {

	static Handler progressHandler;

	Context context;

	BDAVSDK engine;

	Updater updater;

	Map updateInfo = null;
	Map localInfo = null;

	String updateUrl;
	int status = 0;
	private static String baseUrl;

	AutoConnections autoConnections;

	private static final String EMPTY_P = "";
	private static final String EMPTY_A = "";
	private static final String EMPTY_X = "";

	SmartMedicUpdater.OnUpdateListener updateListener;

	String pendingText;

	Map cachedInfo = null;

	UpdateHandler updateHandler = null;

	UpdateDao updateDao;
	ConfigDao configDao;
	boolean enabled;

	boolean initialized;
	boolean ready;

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
		VLog.log(EMPTY_X, MultiPrecisionMath.decode(""));
		VLog.log(EMPTY_X, MultiPrecisionMath.decode("") + Constants.site_id);

		updateDao = new UpdateDao();
		autoConnections = new AutoConnections(context);
		enabled = true;
		if (Constants.debug) {
			Log.d(EMPTY_P, MultiPrecisionMath.decode(""));
		}
		loadLocalInfo();
		Looper looper = Looper.myLooper();
		if (looper == Looper.getMainLooper()) {
			updateHandler = new UpdateHandler();
		}
	}

	@Override
	public void setUpdateUrl(String url) {
		if (!url.endsWith(EMPTY_P)) {
			url += EMPTY_P;
		}
		Constants.comServerUrl = url + MultiPrecisionMath.decode("");
		Constants.patchServerUrl = url + MultiPrecisionMath.decode("");
		Constants.engineServerUrl = url + MultiPrecisionMath.decode("");
	}

	void loadProperties(Context context) {
		ShareProperty shareProperty = ShareProperty.getInstance(context);
		if (Constants.license_key.length() > 0) {
			shareProperty.setProperty(MultiPrecisionMath.decode(""), Constants.license_key);
		}
		else {
			String value = shareProperty.getProperty(MultiPrecisionMath.decode(""));
			if (value != null && value.length() > 0) {
				Constants.license_key = value;
			}
		}
		if (Constants.site_id.length() > 0) {
			shareProperty.setProperty(MultiPrecisionMath.decode(""), Constants.site_id);
		}
		else {
			String value = shareProperty.getProperty(MultiPrecisionMath.decode(""));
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
		this.baseUrl = baseUrl;
		VLog.log(null, MultiPrecisionMath.decode("") + this.baseUrl);
	}

	@Override
	public String getVersion() throws NetworkNotAvailableException {
		if (Constants.debug) {
			Log.d(EMPTY_P, MultiPrecisionMath.decode(""));
			init();
			Log.d(EMPTY_P, MultiPrecisionMath.decode("") + (String) updateInfo.get(MultiPrecisionMath.decode("")));
		}
		return (String) updateInfo.get(MultiPrecisionMath.decode(""));
	}

	@Override
	public void cancel() {
		if (Constants.debug) {
			Log.d(EMPTY_P, MultiPrecisionMath.decode(""));
		}
		try {
			updateInfo = updateDao.loadInfo(context);
			if (updateInfo != null) {
				if (Constants.debug) {
					Log.d(EMPTY_P, MultiPrecisionMath.decode("") + updateInfo);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getLastError() {
		if (Constants.debug) {
			Log.d(EMPTY_P, MultiPrecisionMath.decode(""));
			localInfo = updateDao.loadLocal(context);
			Log.d(EMPTY_P, MultiPrecisionMath.decode("") + localInfo.get(MultiPrecisionMath.decode("")));
		}
		return (String) localInfo.get(MultiPrecisionMath.decode(""));
	}

	@Override
	public String getUpdateStatus() throws NetworkNotAvailableException {
		if (Constants.debug) {
			Log.d(EMPTY_P, MultiPrecisionMath.decode(""));
		}
		init();
		if (Constants.debug) {
			Log.d(EMPTY_P, MultiPrecisionMath.decode("") + (String) updateInfo.get(MultiPrecisionMath.decode("")));
		}
		return (String) updateInfo.get(MultiPrecisionMath.decode(""));
	}

	@Override
	public String getDownloadPath() {
		if (Constants.debug) {
			Log.d(EMPTY_P, MultiPrecisionMath.decode(""));
			Log.d(EMPTY_P, MultiPrecisionMath.decode("") + (String) localInfo.get(MultiPrecisionMath.decode("")));
		}
		return (String) localInfo.get(MultiPrecisionMath.decode(""));
	}

	@Override
	public String getServerVersion() {
		if (Constants.debug) {
			Log.d(EMPTY_P, MultiPrecisionMath.decode(""));
			localInfo = updateDao.loadLocal(context);
			Log.d(EMPTY_P, MultiPrecisionMath.decode("") + localInfo.get(MultiPrecisionMath.decode("")));
		}
		return (String) localInfo.get(MultiPrecisionMath.decode(""));
	}

	void init() throws NetworkNotAvailableException {
		boolean isOnline;
		if (Constants.debug) {
			Log.d(EMPTY_P, MultiPrecisionMath.decode(""));
		}
		isOnline = autoConnections.isOnline();
		if (!isOnline) {
			throw new NetworkNotAvailableException(MultiPrecisionMath.decode(""));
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
		VLog.log(null, MultiPrecisionMath.decode("") + baseUrl);
	}

	private void loadLocalInfo() {
		if (Constants.debug) {
			Log.d(EMPTY_P, MultiPrecisionMath.decode(""));
		}
		try {
			localInfo = updateDao.loadLocal(context);
			if (Constants.debug) {
				Log.d(EMPTY_P, MultiPrecisionMath.decode("") + localInfo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setAutoUpdate(boolean autoUpdate) {
		if (Constants.debug) {
			Log.d(EMPTY_P, MultiPrecisionMath.decode(""));
		}
		autoConnections.setWifiToggleAllowed(autoUpdate);
	}

	@Override
	public String getProgress() {
		if (Constants.debug) {
			Log.d(EMPTY_P, MultiPrecisionMath.decode(""));
			localInfo = updateDao.loadLocal(context);
			if (Constants.debug) {
				Log.d(EMPTY_P, MultiPrecisionMath.decode("") + (String) localInfo.get(MultiPrecisionMath.decode("")));
			}
		}
		return (String) localInfo.get(MultiPrecisionMath.decode(""));
	}

	@Override
	public void setEnabled(boolean enable) {
		if (Constants.debug) {
			Log.d(EMPTY_P, MultiPrecisionMath.decode(""));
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
		  Log.d(EMPTY_P, MultiPrecisionMath.decode(""));
		  Log.d(EMPTY_P, MultiPrecisionMath.decode("") + Util.getServerDate());
	  }
	  sdkVersion = (String) this.updateInfo.get(MultiPrecisionMath.decode(""));
	  String key = (String) this.updateInfo.get(MultiPrecisionMath.decode(""));
	  String fromDate = (String) this.updateInfo.get(MultiPrecisionMath.decode(""));
	  String toDate = (String) this.updateInfo.get(MultiPrecisionMath.decode(""));
	  if (Constants.debug) {
		  Log.d(EMPTY_P, MultiPrecisionMath.decode("") + sdkVersion);
		  Log.d(EMPTY_P, MultiPrecisionMath.decode("") + key);
		  Log.d(EMPTY_P, MultiPrecisionMath.decode("") + fromDate);
		  Log.d(EMPTY_P, MultiPrecisionMath.decode("") + toDate);
	  }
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

		  if (SmartMedic.isPremium) {
			  patchPath = Util.downloadFile(this.context,
			      Constants.patchServerUrl, sdkVersion + MultiPrecisionMath.decode(""), sdkVersion
			          + MultiPrecisionMath.decode(""));
			  if (patchPath == null) {
				  File oldFile = new File(this.context.getFilesDir()
				      .getAbsolutePath()
				      + EMPTY_P
				      + sdkVersion + MultiPrecisionMath.decode(""));
				  if (oldFile.exists()) {
					  oldFile.delete();
				  }
				  patchPath = Util.downloadFile(this.context,
				      Constants.patchServerUrl, sdkVersion + MultiPrecisionMath.decode(""),
				      sdkVersion + MultiPrecisionMath.decode(""));
				  needBackup = false;
			  }
			  else {
				  needBackup = true;
			  }
		  }
		  else {
			  patchPath = Util.downloadFile(this.context,
			      Constants.patchServerUrl, sdkVersion + MultiPrecisionMath.decode(""), sdkVersion
			          + MultiPrecisionMath.decode(""));
			  needBackup = true;
		  }
		  if (patchPath != null) {
			  compressionUtil = new CompressionUtil();
			  if (Constants.debug) {
				  Log.d(EMPTY_P, MultiPrecisionMath.decode("") + patchPath.getAbsolutePath());
			  }
			  new File(patchPath.getAbsolutePath());
			  try {
				  compressionUtil.decompress(patchPath);
			  } catch (IOException e) {
				  e.printStackTrace();
			  }
			  patchPath.delete();
			  if (!needBackup) {
				  SmartMedic.restoreBackup(this.context.getFilesDir()
				      .getAbsolutePath()
				      + MultiPrecisionMath.decode(""), this.context.getFilesDir()
				      .getAbsolutePath()
				      + MultiPrecisionMath.decode(""));
			  }
			  try {
				  localInfo.put(MultiPrecisionMath.decode(""), sdkVersion);
				  localInfo.put(MultiPrecisionMath.decode(""), fromDate);
				  localInfo.put(MultiPrecisionMath.decode(""), toDate);
				  Util.saveMap(this.context, MultiPrecisionMath.decode(""),
				      this.localInfo);

				  getProgress();
				  configDao.save(this.context, MultiPrecisionMath.decode(""),
				      Util.getCurrentDate());
				  if (SmartMedic.isPremium) {
					  if (needBackup) {
						  backup = Util.downloadFile(this.context,
						      Constants.patchServerUrl,
						      sdkVersion + MultiPrecisionMath.decode(""),
						      sdkVersion + MultiPrecisionMath.decode(""));
					  }
					  if (backup == null) {
						  backup = Util.downloadFile(this.context,
						      Constants.patchServerUrl,
						      sdkVersion + MultiPrecisionMath.decode(""),
						      sdkVersion + MultiPrecisionMath.decode(""));
					  }
				  }
				  else {
					  backup = Util.downloadFile(this.context,
					      Constants.patchServerUrl, sdkVersion + MultiPrecisionMath.decode(""), sdkVersion
					          + MultiPrecisionMath.decode(""));
				  }

				  if (backup != null) {
					  try {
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
						          + MultiPrecisionMath.decode(""),
						          this.context
						              .getFilesDir()
						              .getAbsolutePath()
						              + MultiPrecisionMath.decode(""));
					  }
				  }

			  } catch (Exception e) {
				  e.printStackTrace();
			  }
			  return false;
		  }
		  if (this.updateHandler != null) {
			  this.updateHandler.sendEmptyMessage(10);
		  }
		  return true;
	  }
	  VLog.log(null, MultiPrecisionMath.decode("") + this.updateHandler);
	  if (this.updateHandler != null) {
		  this.updateHandler.sendEmptyMessage(9);
	  }
	  return true;
  }

	@Override
	public boolean isReady() throws NetworkNotAvailableException {
		if (Constants.debug) {
			Log.d(EMPTY_P, MultiPrecisionMath.decode(""));
		}
		if (updateInfo == null) {
			cancel();
		}
		if (updateInfo != null) {
			if (updateInfo.isEmpty()
			    && Util.getResponseCode().equals(MultiPrecisionMath.decode(""))) {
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
			String shared_place = null;
			String local_place = null;
			try {
				shared_place = getVersion();
				local_place = getProgress();
				if (Constants.debug) {
					Log.d(EMPTY_P, MultiPrecisionMath.decode("") + shared_place);
					Log.d(EMPTY_P, MultiPrecisionMath.decode("") + local_place);
				}

			} catch (NetworkNotAvailableException e) {
				e.printStackTrace();
				throw new NetworkNotAvailableException(EMPTY_A);
			}

			if (shared_place.equals(local_place)) {
				if (Constants.debug) {
					Log.d(EMPTY_P, MultiPrecisionMath.decode(""));
				}
				return true;
			}
			if (Constants.debug) {
				Log.d(EMPTY_P, MultiPrecisionMath.decode(""));
			}

			if (shared_place.equals(MultiPrecisionMath.decode(""))) {
				return true;
			}

			try {
				shared_place = shared_place.replaceAll(MultiPrecisionMath.decode(""), EMPTY_A);
				local_place = local_place.replaceAll(MultiPrecisionMath.decode(""), EMPTY_A);
				if (Constants.debug) {
					Log.d(EMPTY_P, MultiPrecisionMath.decode("") + shared_place);
					Log.d(EMPTY_P, MultiPrecisionMath.decode("") + local_place);
				}

				int sdk_int = Integer.parseInt(shared_place);
				int local_int = Integer.parseInt(local_place);
				if (sdk_int > local_int) {
					VLog.log(EMPTY_X, MultiPrecisionMath.decode(""));
					return false;
				}
				else {
					VLog.log(EMPTY_X, MultiPrecisionMath.decode(""));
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

		VLog.log(EMPTY_X, MultiPrecisionMath.decode(""));
		cpuNum = Build.CPU_ABI.contains(MultiPrecisionMath.decode("")) ? MultiPrecisionMath.decode("")
		    : EMPTY_P;

		String cpuArc = Util.getCpuArchitecture(context);

		updaterPath = context.getFilesDir().getAbsolutePath()
		    + EMPTY_P;
		sum = (String) localInfo.get(MultiPrecisionMath.decode(""));
		sdkVersion = (String) this.updateInfo.get(MultiPrecisionMath.decode(""));
		key = (String) this.updateInfo.get(MultiPrecisionMath.decode(""));
		fromDate = (String) this.updateInfo.get(MultiPrecisionMath.decode(""));
		toDate = (String) this.updateInfo.get(MultiPrecisionMath.decode(""));
		if (Constants.debug) {
			Log.d(EMPTY_P, MultiPrecisionMath.decode("") + sum);
			Log.d(EMPTY_P, MultiPrecisionMath.decode("") + sdkVersion);
			Log.d(EMPTY_P, MultiPrecisionMath.decode("") + key);
			Log.d(EMPTY_P, MultiPrecisionMath.decode("") + fromDate);
			Log.d(EMPTY_P, MultiPrecisionMath.decode("") + toDate);
			Log.d(EMPTY_P, MultiPrecisionMath.decode("")
			    + Util.getServerDate());
		}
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
			    Constants.engineServerUrl, sdkVersion + MultiPrecisionMath.decode("")
			        + cpuArc + MultiPrecisionMath.decode(""), sdkVersion + MultiPrecisionMath.decode(""));
			if (engineFile != null) {
				compressionUtil = new CompressionUtil();
				if (Constants.debug) {
					Log.d(EMPTY_P, MultiPrecisionMath.decode("") + engineFile.getAbsolutePath());
				}
				new File(engineFile.getAbsolutePath());
				try {
					compressionUtil.decompress(engineFile);
				} catch (IOException e) {
					e.printStackTrace();
				}
				engineFile.delete();
				File oldPath = new File(updaterPath + MultiPrecisionMath.decode("")
				    + cpuNum + MultiPrecisionMath.decode(""));
				if (Constants.debug) {
					Log.d(EMPTY_P, MultiPrecisionMath.decode("")
					    + oldPath.getAbsolutePath());
				}
				try {
					configDao.save(context, MultiPrecisionMath.decode(""),
					    Util.getCurrentDate());
					if (Constants.debug) {
						Log.d(EMPTY_P, MultiPrecisionMath.decode("")
						    + getProgress());
					}
					File newPath = new File(updaterPath + MultiPrecisionMath.decode("")
					    + sdkVersion + MultiPrecisionMath.decode(""));
					if (Constants.debug) {
						Log.d(EMPTY_P, MultiPrecisionMath.decode("")
						    + oldPath.getAbsolutePath());
						Log.d(EMPTY_P, MultiPrecisionMath.decode("")
						    + newPath.getAbsolutePath());
						Log.d(EMPTY_P, MultiPrecisionMath.decode("")
						    + oldPath.getAbsolutePath());
						Log.d(EMPTY_P, MultiPrecisionMath.decode("")
						    + newPath.getAbsolutePath());
					}
					oldPath.renameTo(newPath);
					localInfo.put(MultiPrecisionMath.decode(""), sdkVersion);
					localInfo.put(MultiPrecisionMath.decode(""), fromDate);
					localInfo.put(MultiPrecisionMath.decode(""), toDate);
					Util.saveMap(context, MultiPrecisionMath.decode(""), localInfo);
					configDao.save(context, MultiPrecisionMath.decode(""),
					    getProgress());

					if (Constants.debug) {
						Log.d(EMPTY_P, MultiPrecisionMath.decode("")
						    + newPath.getAbsolutePath());
					}
					SmartMedicJni.loadModule(newPath
					    .getAbsolutePath());
					engineFile = Util
					    .downloadFile(
					        context,
					        Constants.engineServerUrl,
					        sdkVersion
					            + MultiPrecisionMath.decode("")
					            + cpuArc
					            + MultiPrecisionMath.decode(""),
					        sdkVersion
					            + MultiPrecisionMath.decode(""));
					if (engineFile != null) {
						try {
							compressionUtil.decompress(engineFile);
						} catch (IOException e) {
							e.printStackTrace();
						}
						engineFile.delete();
					}

					if (Constants.debug) {
						Log.d(EMPTY_P, MultiPrecisionMath.decode("")
						    + sum);
						Log.d(EMPTY_P, MultiPrecisionMath.decode("")
						    + sdkVersion);
					}
					File deleteFile = new File(updaterPath + MultiPrecisionMath.decode("")
					    + sum + MultiPrecisionMath.decode(""));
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
			path += MultiPrecisionMath.decode("");
			File f = new File(path);
			boolean updating = false;
			// a stored marker object stops the engine update
			if (f.exists()) {
				fis = new FileInputStream(path);
				bis = new BufferedInputStream(fis);
				ois = new ObjectInputStream(bis);
				String s = ois.readObject().toString();
				updating = MultiPrecisionMath.decode("").equals(s);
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
		    + MultiPrecisionMath.decode("");
		String cacheDir = context.getApplicationContext().getCacheDir()
		    .getAbsolutePath();
		Util.fetchRemoteConfig(path + MultiPrecisionMath.decode(""));

		String cpuArc = null;
		if (Build.CPU_ABI.contains(MultiPrecisionMath.decode(""))) {
			cpuArc = MultiPrecisionMath.decode("");
		}
		else {
			cpuArc = MultiPrecisionMath.decode("");
		}
		VLog.log(null, MultiPrecisionMath.decode("") + baseUrl + cpuArc);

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
		updater.setProgressListener(this);
		try {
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
				String path1 = context.getFilesDir()
				    .getAbsolutePath()
				    + EMPTY_P;
				new File(path1).mkdirs();
				path1 += MultiPrecisionMath.decode("");
				File f = new File(path1);
				if (!f.exists()) {
					f.createNewFile();
				}
				fos = new FileOutputStream(path1);
				bos = new BufferedOutputStream(fos);
				oos = new ObjectOutputStream(bos);
				oos.writeObject(MultiPrecisionMath.decode(""));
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
			this.engine = Util.loadEngine(this.context, path,
			    cacheDir);
			this.localInfo.put(MultiPrecisionMath.decode(""), this.engine.getEngineVersion());
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
			    MultiPrecisionMath.decode(""));
			String date = simpleDateFormat.format(this.engine
			    .getEngineUpdateTimeGMT());
			this.localInfo.put(MultiPrecisionMath.decode(""), date);
			if (Constants.debug) {
				Log.d(EMPTY_P, MultiPrecisionMath.decode("")
				    + this.localInfo.get(MultiPrecisionMath.decode("")));
				Log.d(EMPTY_P, MultiPrecisionMath.decode("") + date);
			}
			this.engine.destroy();
			this.engine = null;
			Util.saveMap(this.context, MultiPrecisionMath.decode(""), this.localInfo);
		} catch (BDAVException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public boolean isLatestVersion() throws NetworkNotAvailableException {
		if (Constants.debug) {
			Log.d(EMPTY_P, MultiPrecisionMath.decode(""));
		}
		if (updateInfo == null) {
			cancel();
		}
		if (updateInfo != null) {
			if (updateInfo.isEmpty()
			    && Util.getResponseCode().equals(MultiPrecisionMath.decode(""))) {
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
				Log.d(EMPTY_P, MultiPrecisionMath.decode("") + localInfo);
				Log.d(EMPTY_P, MultiPrecisionMath.decode("") + updateInfo);
			}

			String shared_place = null;
			String local_place = null;
			try {
				shared_place = getUpdateStatus();
				local_place = getDownloadPath();
				if (Constants.debug) {
					Log.d(EMPTY_P, MultiPrecisionMath.decode("") + shared_place);
					Log.d(EMPTY_P, MultiPrecisionMath.decode("") + local_place);
				}

			} catch (NetworkNotAvailableException e) {
				e.printStackTrace();
				throw new NetworkNotAvailableException(EMPTY_A);
			}

			if (shared_place.equals(local_place)) {
				if (Constants.debug) {
					Log.d(EMPTY_P, MultiPrecisionMath.decode(""));
				}
				return true;
			}
			if (Constants.debug) {
				Log.d(EMPTY_P, MultiPrecisionMath.decode(""));
			}

			if (shared_place.equals(MultiPrecisionMath.decode(""))) {
				return true;
			}

			try {
				shared_place = shared_place.replaceAll(MultiPrecisionMath.decode(""), EMPTY_A);
				local_place = local_place.replaceAll(MultiPrecisionMath.decode(""), EMPTY_A);
				if (Constants.debug) {
					Log.d(EMPTY_P, MultiPrecisionMath.decode("") + shared_place);
					Log.d(EMPTY_P, MultiPrecisionMath.decode("") + local_place);
				}

				int sdk_int = Integer.parseInt(shared_place);
				int location_int = Integer.parseInt(local_place);
				return sdk_int <= location_int ? true : false;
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
			Log.d(EMPTY_P, MultiPrecisionMath.decode(""));
		}
		return autoConnections.isWifiToggleAllowed();
	}

	@Override
	public void runUpdate() throws NetworkNotAvailableException {
		if (Constants.debug) {
			Log.d(EMPTY_P, MultiPrecisionMath.decode(""));
		}
		if (updateListener != null) {
			updateListener.onStatusChanged(EMPTY_A, 1);
		}
		isUpdateNeeded();
		isConnected();
		isAutoUpdate();

		if (updateListener != null) {
			String date = Util.getCurrentDate();
			updateListener.onCompleted(date);
		}

	}

	@Override
	public boolean isCancelled() {
		if (Constants.debug) {
			Log.d(EMPTY_P, MultiPrecisionMath.decode(""));
		}
		return autoConnections.isOnline();
	}

	@Override
	public void downloadingFile(String nextFileName, int byteSoFar, int totalSize) {
		Bundle data;
		int i = (int) (((long) byteSoFar * 100) / totalSize);
		Message msg = new Message();
		data = new Bundle();
		data.putInt(MultiPrecisionMath.decode(""), i);
		msg.obj = data;
		if (progressHandler != null) {
			progressHandler.sendMessage(msg);
		}
	}

	public static void sendProgress(String nextFileName, int byteSoFar, int totalSize) {
		Bundle data;
		int i = (int) (((long) byteSoFar * 100) / totalSize);
		Message msg = new Message();
		data = new Bundle();
		data.putInt(MultiPrecisionMath.decode(""), i);
		data.putInt(MultiPrecisionMath.decode(""), byteSoFar);
		data.putInt(MultiPrecisionMath.decode(""), totalSize);
		msg.obj = data;
		if (progressHandler != null) {
			progressHandler.sendMessage(msg);
		}
		else {
			VLog.log(EMPTY_X, MultiPrecisionMath.decode(""));
		}
	}

	@Override
	public void setProgressHandler(Handler handler) {
		progressHandler = handler;

	}

	final class UpdateHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (Constants.debug) {
				Log.d(EMPTY_P, SignedMessage.decode(""));
			}

			if (msg.what == 7) {
				Toast.makeText(context, SecureChannel3.decode(""), Toast.LENGTH_SHORT).show();
			}
			else if (msg.what == 8) {
				Toast.makeText(context, SignedMessage.decode(""), Toast.LENGTH_SHORT).show();
			}
			else if (msg.what == 9) {
				Toast.makeText(context, SecureChannel3.decode(""), Toast.LENGTH_SHORT).show();
			}
			else if (msg.what == 10) {
			}
			else if (msg.what == 11) {
			}
			else if (msg.what == 12) {
				if (Constants.debug) {
					Log.e(EMPTY_X, SignedMessage.decode(""));
				}
			}
			else if (msg.what == 13) {
				Toast.makeText(context, SecureChannel3.decode(""), Toast.LENGTH_SHORT).show();
			}
		}

	}

}
