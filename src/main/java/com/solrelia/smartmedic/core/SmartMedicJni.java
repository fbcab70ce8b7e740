/*
 * Java side of a native scanning library. Each public method forwards to a native function, mostly
 * while holding an instance lock, and turns an UnsatisfiedLinkError into a default return value.
 * The constructor hands database paths to native code; if the library is not linked, it tries
 * loading from SmartMedic.libPath and retries once. Native code reports back through
 * callbackEvent, which forwards to the Callback unless markCancelled was called, and through
 * callbackElfCheckList, which appends to the static ElfCheckFile buffer.
 */
package com.solrelia.smartmedic.core;

import android.content.Context;

import com.dalleria.mvaccine.crypto.CipherWrapper;
import com.dalleria.mvaccine.crypto.SocketConnection;
import com.solrelia.smartmedic.SmartMedic;
import com.solrelia.smartmedic.VLog;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public final class SmartMedicJni {
	
	/**
	 * The lock is per instance, so separate objects may call native code concurrently. The root
	 * checks wait up to 60 seconds for it; the other locking methods wait indefinitely.
	 */
	private ReentrantLock lock = new ReentrantLock();
	
	Callback callback;
    boolean rootChecked;
	/**
	 * Set by markCancelled and cleared at the start of each checkAll; while it is set,
	 * callbackEvent drops events.
	 */
	boolean cancelled;
	Context context;
	
	public interface Callback {
		void onEvent(int cmd, String extra);
		void onStatus(int result, String filename);
	}
	
	/**
	 * Runs the full constructor, then gives ElfCheckFile a new buffer, discarding the one assigned
	 * there.
	 */
	public SmartMedicJni(final Context context, Callback callback) {
		this(context, callback, "", "");
		ElfCheckFile = new StringBuilder(SocketConnection.decodeString(""));
	}
	
	public SmartMedicJni(final Context context, Callback callback, final String dbPath, final String dbPath1) {
		this.context = context;
		this.callback  = callback;
		ElfCheckFile = new StringBuilder(CipherWrapper.xorDecode(""));
		// SmartMedic.useSuffix chooses which string is appended to the files directory for the
		// main database path; the backup path is built without that choice.
		String strFullDbPath = (SmartMedic.useSuffix) ?  context.getFilesDir().getAbsolutePath()+SocketConnection.decodeString("") : context.getFilesDir().getAbsolutePath()+"";
		String strBackupDbPath = context.getFilesDir().getAbsolutePath()+"";
		 
		lock.lock();
		try {
			// An UnsatisfiedLinkError here means the library is not linked yet. Loading from
			// SmartMedic.libPath is tried only when that path is non-empty, and the call is then
			// retried once.
			nativeSetDbPathReload(context, strFullDbPath, strBackupDbPath);
		} catch (UnsatisfiedLinkError e) {
			VLog.log(null, e.getMessage());
			loaded = false;
			
			if (SmartMedic.libPath.length() > 0) {
				load(SmartMedic.libPath);
			}
			
			try {
				nativeSetDbPathReload(context, strFullDbPath, strBackupDbPath);
			} catch (UnsatisfiedLinkError e2) {
				VLog.log(null, e.getMessage());
				loaded = false;
			}
		}
		lock.unlock();
	}
		
	public String checkRoot(final Context context, boolean stopScan){
		String root_check_str = CipherWrapper.xorDecode("");
		try {
			// The method returns the preset default string if the lock is not obtained within 60
			// seconds, if the wait is interrupted, or if the native call fails.
			if(!lock.tryLock(60000, TimeUnit.MILLISECONDS)) return root_check_str;
		} catch(InterruptedException e) {
			return root_check_str;
		}
		try {
			root_check_str = nativeCheckRoot1(context, stopScan);
		} catch (Exception e) {
		} catch (UnsatisfiedLinkError e) {
		} finally {
			lock.unlock();
		}
		
		return root_check_str;
	}
	
	public String checkRootAndReturnPackage(final Context context, boolean stopScan, String[] extraAppPkgs){
		String rootAndDetectedFilePath = SocketConnection.decodeString("");
		
		try {
			if(!lock.tryLock(60000, TimeUnit.MILLISECONDS)) return rootAndDetectedFilePath;
		} catch(InterruptedException e) {
			return rootAndDetectedFilePath;
		}
		try {
			// The static checkSUFile and rooting_DelayExit are read at call time, so assigning
			// them beforehand affects this check.
			nativeOptionSetup(context, checkSUFile, rooting_DelayExit, 0);
			rootAndDetectedFilePath = nativeCheckRootAndReturnPackage(context, stopScan, extraAppPkgs);
		} catch (UnsatisfiedLinkError e) {
			// fall back to the older native entry point
			try {
				// If either native call is missing, the older check runs, and extraAppPkgs has no
				// effect.
				rootAndDetectedFilePath = nativeCheckRoot1(context, stopScan);
			} catch (UnsatisfiedLinkError e1) {}
		} finally {
			lock.unlock();
		}
		return rootAndDetectedFilePath;
	}
	
	public void checkAll() {
		checkAll(false);
	}
	
	public void markCancelled() {
		cancelled = true;
	}

	public String checkRootStatus() {
		String root_check_str = SocketConnection.decodeString("");
		
		try {
			if(!lock.tryLock(60000, TimeUnit.MILLISECONDS)) return root_check_str;
		} catch(InterruptedException e) {
			return root_check_str;
		}
		try {
			root_check_str = nativeCheckRoot();
		} catch (Exception e) {
		} catch (UnsatisfiedLinkError e) {
		} finally {
			lock.unlock();
		}
		return root_check_str;
	}	
		
	public void cancelCheck() {
		// Waits for the lock without a timeout, so nativeCheckCancel runs only after any check
		// holding the lock, including checkAll, has returned.
		lock.lock();
		try {
			nativeCheckCancel(context);
		} catch (UnsatisfiedLinkError e) {
		}		
		lock.unlock();
	}
	
	public void cancelCheckNow() {
		lock.lock();
		try {
			nativeCheckCancel(context);
		} catch (UnsatisfiedLinkError e) {
		}		
		lock.unlock();
	}
	
	public void checkAll(boolean isSchduled) {
		// cancelled is reset before waiting on the lock, so a markCancelled call made during the
		// wait stays in effect.
		cancelled = false;
		lock.lock();
		try {
			nativeCheckAll(context, isSchduled, false);
		} catch (Exception e) {
		} catch (UnsatisfiedLinkError e) {
		}
		lock.unlock();
	}
	
	public void checkAll(boolean isSchduled, boolean isCalledByBgRschd) {
		cancelled = false;
		lock.lock();
		try {
			// Only UnsatisfiedLinkError is caught here; the one-argument form also catches
			// Exception.
			nativeCheckAll(context, isSchduled, isCalledByBgRschd);
		} catch (UnsatisfiedLinkError e) {
		}
		lock.unlock();
	}
	
	public String getRemovedPackageList(){
		String fileCheckResult = "";
		try{
			// Runs without the lock and passes the license key to native code before requesting
			// the list. A result equal to the decoded marker string, ignoring case, is logged and
			// returned as an empty string.
			nativeStrOptionSetup(context, Constants.license_key, "", "");
			fileCheckResult = nativeCheckRmAllPkg(context);
		}catch (UnsatisfiedLinkError e){
		}
		if( fileCheckResult != null && fileCheckResult.equalsIgnoreCase(CipherWrapper.xorDecode(""))){
			VLog.log(SocketConnection.decodeString(""), CipherWrapper.xorDecode(""));
			return "";
		}
		return fileCheckResult;
	}
	
	public String checkFile(String filepath) {
		String fileCheckResult = "";
		lock.lock();		
		try {
			fileCheckResult = nativeCheckFile(context,filepath);
		} catch (UnsatisfiedLinkError e) {		
		}	
		lock.unlock();
		return fileCheckResult;
	}
	public String checkFilePath(String filepath, String prodInfo) {
		String fileCheckResult = "";
		lock.lock();
		try {
			fileCheckResult = nativeCheckFilePath(context, filepath, prodInfo);
		} catch (UnsatisfiedLinkError e) {
		}
		lock.unlock();
		return fileCheckResult;
	}
	
	public void reload() {
		try {
			// Calls native code without taking the lock.
			nativeReload();
		} catch (UnsatisfiedLinkError e) {		
		}	
	}
	
	public String getDetectedPkgInfo(){
		String pkgCheckResult = "";
		
		try {
			nativeStrOptionSetup(context, Constants.license_key, "", "");
			pkgCheckResult = nativeGetDetectedPkgInfo(context);
		} catch (UnsatisfiedLinkError e) {		
		}
		// A result equal to the decoded marker string, ignoring case, is replaced by another
		// decoded string before returning.
		if( pkgCheckResult != null && pkgCheckResult.equalsIgnoreCase(SocketConnection.decodeString(""))){
			return CipherWrapper.xorDecode("");
		}
		return pkgCheckResult;
	}
	
	public String lastDbLog() {
		String ret = "";
		
		lock.lock();
		try {
			ret = nativeLastDbLog();
		} catch (UnsatisfiedLinkError e) {
		}
		lock.unlock();
		
		return ret;
	}
	
    /**
     * On success it sets loaded and records the path in SmartMedic.libPath for later constructors.
     * On Exception or UnsatisfiedLinkError it logs and returns false, leaving loaded unchanged.
     */
    public static boolean load(String path) {
    	try {
    		System.load(path);
    		loaded = true;
    		SmartMedic.libPath = path;
    		VLog.log(SocketConnection.decodeString(""), CipherWrapper.xorDecode(""));
    		return true;
    	} catch ( Exception e ) {
    		VLog.log(SocketConnection.decodeString(""), e.getMessage());
    		return false;
    	} catch ( UnsatisfiedLinkError e ) {
    		VLog.log(CipherWrapper.xorDecode(""), e.getMessage());
    		return false;
    	}
    }
    
    //native functions
	native  int		nativeCheckAll(Context context, boolean isSchduled, boolean isCalledByBgRschd);
	native  void	nativeReload();
	native  void	nativeCheckCancel(Context context);
	native  String	nativeCheckRoot();
	native  String	nativeCheckRoot1(Context context, boolean stopScan);
	
	native	void	nativeOptionSetup(Context context, int RootCheckType, int RootingDelayExit, int reserved);
	native  String	nativeCheckRootAndReturnPackage(Context context, boolean stopScan, String[] extraAppPkgs);
	
	native  String	nativeCheckFile(Context context, String data);
	native  String	nativeCheckFilePath(Context context, String filepath, String prodInfo);
	native  void	nativeSetDbPathReload(Context context, String data1, String data2);
	native  String  nativeLastDbLog();
	native  String	nativeCheckRmAllPkg(Context context);
	native  String 	nativeGetDetectedPkgInfo(Context context);
	native	void	nativeStrOptionSetup(Context context, String lisense_key, String rootingCheckSwitch, String rootingCheckSwitch1);
	public native static byte[] getMasterKey();
	public native static byte[] getKeyedHash(byte[] keyData, byte[] data);
	
	// called from native code
	public int callbackEvent(int type, int result, String filepath) {
		// Returns 0 to native code once cancelled and 1 after delivering the event. The type
		// argument is not forwarded, and result is passed as onEvent's cmd.
		if (cancelled) return 0;
		callback.onEvent(result, filepath);
		return 1;
	}
	
	public int callbackElfCheckList(String str_path_list) {
		// Each call appends a decoded prefix and then the path list. The buffer is static and is
		// replaced only by a constructor, so entries accumulate across checks.
		ElfCheckFile.append(CipherWrapper.xorDecode("") + str_path_list);
		return 1;
	}

	public static SmartMedicJni smartMedicJni = null;
	
	public static int checkSUFile;
	public static int rooting_DelayExit;
	public static boolean loaded = false;
	public static StringBuilder ElfCheckFile;
	/**
	 * Callback stage codes 0 to 3, held in mutable static fields.
	 */
	public static int CB_START = 0;
    public static int CB_FILE_START = 1;
    public static int CB_FILE_END = 2;
    public static int CB_END = 3;
}
