/*
 * Wraps a native checker (SmartMedicJni) and the Bitdefender BDAV SDK behind the SmartMedicScanner
 * interface, and reports progress, verdicts and scores to one OnScanListener. A full scan starts
 * through startNativeScan; the native side then calls back into the anonymous callback, which, for
 * each finished package without a native verdict, looks up the package's APK path in
 * packageSourceDirs and passes it to BDAVSDK.scanFile. The single-target methods
 * (scanPackageQuick, scanPackageWithFilter, scanFile) run the native check first and only use the
 * engine afterwards, depending on its result. A separate package-list pass gives each package a
 * permission-based risk score; it waits on the shared paused flag under lock and stops on the
 * cancelled flag. The ready, scanState, running, sdk and packageSourceDirs fields are shared
 * between these paths and decide which branches run.
 */
package com.solrelia.smartmedic.core;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.bitdefender.antimalware.BDAVException;
import com.bitdefender.antimalware.BDAVSDK;
import com.bitdefender.antimalware.BDAVScanner;
import com.bitdefender.antimalware.Updater;
import com.dalleria.mvaccine.crypto.MultiPrecisionMath;
import com.dalleria.mvaccine.crypto.SocketConnection;
import com.dalleria.mvaccine.crypto.SignedMessage;
import com.solrelia.smartmedic.OnScanListener;
import com.solrelia.smartmedic.SmartMedicScanner;
import com.solrelia.smartmedic.VLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SmartMedicScannerImpl implements SmartMedicScanner
{
    /**
     * Upper bound for the threads array and for the loops in allThreadsIdle and queueScan.
     */
    public static final int maxThreads = 100;

    /**
     * allThreadsIdle skips null slots, but queueScan calls queueSize on every slot, so every slot
     * must be filled before queueScan is used.
     */
    BDScanThread[] threads = new BDScanThread[maxThreads];
    Context context;
    BDAVSDK sdk = null;
    Updater updater;
    /**
     * Monitor for the paused flag: setPaused calls notifyAll on it when unpausing, and
     * scanPackageList waits on it while paused.
     */
    Object lock = new Object();
    AppDao appDao;
    long lastUpdateTime;

    /**
     * Set true by initSdk and false by startScan; while false, the callback reports an empty
     * result for each finished file instead of calling the engine.
     */
    boolean running = false;
    boolean paused;
    boolean cancelled;
    boolean enabled;
    boolean ready;

    String scanState;
    String currentFile;

    int retryCount;
    int totalFiles;
    /**
     * When 1, packages flagged FLAG_SYSTEM are kept away from the engine, both in the callback and
     * in scanPackageWithFilter.
     */
    int filterMode = 0;
    int errorCode = 0;
    int progress = 0;
    int state = 1;
    final int scanKind = 2;

    SmartMedicJni jni;
    /**
     * Two-element argument array passed to the native check by scanAllPackages and
     * runScanDefaultWithRetry.
     */
    String[] scanArgs = new String[2];
    OnScanListener listener;
    PackageManager packageManager;
    /**
     * Chooses between jni.reload and jni.checkAll in startNativeScan, and between installed
     * packages and running processes in getPackagesToScan.
     */
    String scanMode = "";
    /**
     * Maps package name to ApplicationInfo.sourceDir. Callers set it to null to force
     * loadPackageMap to rebuild it from the PackageManager.
     */
    Map packageSourceDirs = null;

    /**
     * Builds the package-path map at once, so the callback and the quick scan can usually find
     * paths without asking the PackageManager again, and registers the native callback that drives
     * full scans.
     */
    public SmartMedicScannerImpl(Context context) {
        if (Constants.debug) {
            Log.d("", MultiPrecisionMath.xorText(""));
        }
        this.context = context;
        this.ready = false;
        this.paused = false;
        this.cancelled = false;
        this.appDao = new AppDao();
        this.enabled = true;
        this.packageSourceDirs = new HashMap();
        PackageManager pm = this.context.getApplicationContext().getPackageManager();
        this.packageManager = this.context.getApplicationContext().getPackageManager();
        try {
            // Any exception ends the loop and leaves the map holding only the packages added so
            // far; a later cache miss then triggers a rebuild.
            for (ApplicationInfo info : pm.getInstalledApplications(0)) {
                this.packageSourceDirs.put(info.packageName, info.sourceDir);
            }
        } catch (Exception e) {
        }
        // Every native scan event arrives here; onEvent handles the start, per-file and end
        // events, and onStatus ignores all events.
        this.jni = new SmartMedicJni(this.context.getApplicationContext(), new SmartMedicJni.Callback() {
            @Override
            public void onEvent(int event, String value) {
                // Start and per-file events are ignored when value is null, but the end event
                // below is handled whatever value is.
                if (value != null) {
                    if (event == SmartMedicJni.CB_START) {
                        // The start event carries the file count as text; a non-numeric value
                        // throws NumberFormatException out of the callback.
                        totalFiles = Integer.parseInt(value);
                        if (listener != null) {
                            listener.onScanStart("", totalFiles);
                        }
                    } else if (event == SmartMedicJni.CB_FILE_START) {
                        // currentFile holds the package name between the file-start and file-end
                        // events, and is used below as the key into packageSourceDirs and the
                        // PackageManager.
                        currentFile = value;
                    } else if (event == SmartMedicJni.CB_FILE_END) {
                        // A non-empty native verdict is passed on unchanged and the engine is not
                        // consulted for that file.
                        if (value.length() > 0) {
                            if (listener != null) {
                                listener.onScanResult(currentFile, value);
                            }
                        } else if (listener != null) {
                            String result = "";
                            // Only a scan started through initSdk (running true) falls through to
                            // the engine; otherwise the file is reported with an empty result.
                            if (running) {
                                // On a cache miss the whole map is rebuilt. If the package is
                                // still missing, path stays null and no result is reported for
                                // this file.
                                if (packageSourceDirs.get(currentFile) == null) {
                                    packageSourceDirs = null;
                                    loadPackageMap();
                                }
                                String path = (String) packageSourceDirs.get(currentFile);
                                if (path != null) {
                                    // Lazy engine start; if initEngine fails, sdk stays null and
                                    // the file is reported with an empty result.
                                    if (sdk == null) {
                                        initEngine();
                                    }
                                    if (Constants.debug) {
                                        Log.d("", SocketConnection.decodeString("") + sdk);
                                    }
                                    if (sdk != null) {
                                        if (filterMode == 1) {
                                            PackageManager pm = context.getApplicationContext().getPackageManager();
                                            PackageInfo packageInfo;
                                            try {
                                                // An unknown package leaves packageInfo null, so
                                                // result stays empty and an empty verdict is
                                                // reported.
                                                packageInfo = pm.getPackageInfo(currentFile, 0);
                                            } catch (PackageManager.NameNotFoundException e) {
                                                e.printStackTrace();
                                                packageInfo = null;
                                            }
                                            if (packageInfo != null) {
                                                // system apps are not passed to the engine
                                                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                                                    // A null result falls to the else branch below, so
                                                    // system apps are reported with an empty verdict.
                                                    result = null;
                                                } else {
                                                    try {
                                                        if (Constants.debug) {
                                                            Log.d("", SignedMessage.xorDecode("") + path);
                                                        }
                                                        // If scanFile throws BDAVException, result keeps its
                                                        // initial value and an empty verdict is reported.
                                                        result = sdk.scanFile(path);
                                                        if (Constants.debug) {
                                                            Log.d("", SocketConnection.decodeString("") + result);
                                                        }
                                                    } catch (BDAVException e) {
                                                        if (Constants.debug) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                            }
                                        } else {
                                            try {
                                                if (Constants.debug) {
                                                    Log.d("", SignedMessage.xorDecode("") + path);
                                                }
                                                result = sdk.scanFile(path);
                                                if (Constants.debug) {
                                                    Log.d("", SocketConnection.decodeString("") + result);
                                                }
                                            } catch (BDAVException e) {
                                                if (Constants.debug) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                    // Only a non-empty engine result is reported with the decoded
                                    // prefix; null and empty results are both reported as empty
                                    // strings.
                                    if (result != null && result.length() > 0) {
                                        listener.onScanResult(currentFile, SignedMessage.xorDecode("") + result);
                                    } else {
                                        listener.onScanResult(currentFile, "");
                                    }
                                }
                            } else {
                                listener.onScanResult(currentFile, "");
                            }
                        }
                    }
                }
                // The end event is handled even when value is null.
                if (event == SmartMedicJni.CB_END) {
                    // wait until every scan thread has drained its queue
                    while (!allThreadsIdle()) {
                        try {
                            Thread.sleep(100);
                            if (Constants.debug) {
                                Log.d("", SocketConnection.decodeString(""));
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // The native database log is what the listener receives in onScanEnd.
                    String result = jni.lastDbLog();
                    if ("".equals(scanState)) {
                        result = jni.lastDbLog();
                        setReady(false);
                    }
                    // Clearing scanState means the scan-state branches in pause, resume and
                    // cancelScan no longer match, since "".equals(null) is false.
                    setScanState(null);
                    if (listener != null) {
                        listener.onScanEnd(result);
                    }
                }
            }

            @Override
            public void onStatus(int event, String value) {
            }
        });
    }

    /**
     * Does nothing unless a scan has set ready; the branch taken depends on scanState.
     */
    @Override
    public void pause() {
        if (!this.isReady()) {
            return;
        }
        if ("".equals(this.scanState)) {
            this.setPaused(true);
            // Setting paused first means scanPackageList blocks before its next package, while the
            // native side is told through markCancelled.
            jni.markCancelled();
            return;
        }
        if ("".equals(this.scanState)) {
            this.setPaused(true);
            return;
        }
    }

    /**
     * Acts only when ready and already paused, so a resume without an earlier pause does nothing.
     */
    @Override
    public void resume() {
        if (!this.isReady()) {
            return;
        }
        if (!this.isPaused()) {
            return;
        }
        if ("".equals(this.scanState)) {
            // Unpausing wakes any scanPackageList thread waiting on lock before the native scan is
            // restarted with checkAll(true).
            this.setPaused(false);
            jni.checkAll(true);
            return;
        }
        if ("".equals(this.scanState)) {
            this.setPaused(false);
            return;
        }
    }

    /**
     * The cancelled flag set here is never cleared in this class, so every later scanPackageList
     * call stops before its first package.
     */
    @Override
    public void cancelScan() {
        if ( !this.isReady() )
            return;
        this.cancelled = true;

        if( "".equals(this.scanState) ) {
            // Stops the native scan, then clears ready and paused; clearing paused also wakes any
            // waiter in scanPackageList, which then sees cancelled and exits.
            jni.cancelCheckNow();
            this.setReady(false);
            this.setPaused(false);
            return;
        }
        if( "".equals(this.scanState) ) {
            this.setReady(false);
            this.setPaused(false);
            return;
        }
    }

    @Override
    public boolean isReady() {
        return this.ready;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    /**
     * running false makes the callback report results without calling the engine; compare initSdk,
     * which sets it true.
     */
    @Override
    public void startScan() {
        this.running = false;
        this.setReady(true);
        this.setScanState("");
        this.startNativeScan();
    }

    /**
     * The package name is not used: the whole list pass runs synchronously and the method always
     * returns false.
     */
    @Override
    public boolean startPackageScan(String packageName) {
        this.scanPackageList();
        return false;
    }

    /**
     * Returns true when every non-null slot has an empty queue; an array with only null slots
     * counts as idle.
     */
    boolean allThreadsIdle() {
        boolean ok = true;
        for (int i = 0; i < maxThreads; i++) {
            if (this.threads[i] != null && this.threads[i].queueSize() != 0) {
                ok = false;
                break;
            }
        }
        return ok;
    }

    /**
     * A true status from queryEngineStatus skips the pass; otherwise the list scan runs
     * synchronously with ready set, and ready and scanState are reset afterwards.
     */
    @Override
    public void scanPackagesIfReady() {
        if (this.queryEngineStatus()) {
            return;
        }

        this.setReady(true);
        this.setScanState("");
        this.setScanState("");
        this.scanPackageList();
        this.setScanState(null);
        this.setReady(false);
    }

    /**
     * Runs the list pass synchronously inside a ready window, with no status check first.
     */
    @Override
    public void rescanAll() {
        this.setReady(true);
        this.setScanState("");
        this.scanPackageList();
        this.setScanState(null);
        this.setReady(false);
    }

    /**
     * Any non-null native result aborts before either scan starts; otherwise the native scan is
     * started and then the list pass runs on this thread.
     */
    @Override
    public void scanAllPackages(boolean conditional) {
        String error = this.runScan(conditional, this.scanArgs);

        if (error != null) {
            return;
        }

        this.setReady(true);
        this.setScanState("");
        this.startNativeScan();
        this.setScanState("");
        this.scanPackageList();
        this.setScanState(null);
        this.setReady(false);
    }

    /**
     * Retries up to three more times, 500 ms apart, while the native result parses as a positive
     * integer. For example, results "2", "1", "0" stop after two retries and return "0". A null
     * first result is returned at once, and non-numeric text throws NumberFormatException.
     */
    @Override
    public String runScanDefaultWithRetry(boolean checkOnly) {
        String error = this.runScan(checkOnly, this.scanArgs);
        int i;

        if (error != null && Integer.parseInt(error) > 0) {
            for (i = 0; i < 3; i++) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                error = this.runScan(checkOnly, this.scanArgs);
                if (error == null || Integer.parseInt(error) == 0) {
                    break;
                }
            }
        }

        return error;
    }

    /**
     * Same retry loop as runScanDefaultWithRetry, but with caller-supplied arguments: at most four
     * native calls, stopping on null or a zero value.
     */
    @Override
    public String runScanWithRetry(boolean arg, String[] xparam) {
        String error = this.runScan(arg, xparam);

        if (error != null && Integer.parseInt(error) > 0) {
            for (int i = 0; i < 3; i++) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                error = this.runScan(arg, xparam);
                if (error == null || Integer.parseInt(error) == 0) {
                    break;
                }
            }
        }

        return error;
    }

    @Override
    public boolean destroySdk() {
        // With no engine yet, a new BDAVSDK is created only so destroy can be called on it.
        if (sdk == null) {
            sdk = new BDAVSDK();
        }
        try {
            sdk.destroy();
            // sdk is cleared only after a successful destroy; on BDAVException the old reference
            // stays in place.
            sdk = null;
            return true;
        } catch (BDAVException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true without creating an engine when disabled, so callers must also check sdk for
     * null. Each call re-initialises, and on failure sdk keeps its previous value because the
     * assignment is skipped.
     */
    @Override
    public boolean initEngine() {
        if ( this.enabled == false ) {
            return true;
        }

        String xparam = context.getApplicationContext().getFilesDir().getPath() + SocketConnection.decodeString("");
        File xfile = new File(xparam);
        String cachePath = context.getApplicationContext().getCacheDir().getAbsolutePath();

        try {
            // The engine gets a path under the app's files directory plus the app cache directory.
            sdk = Util.initBdav(context, xparam, cachePath);
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        } catch (BDAVException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    public void setListener(OnScanListener listener) {
        this.listener = listener;
    }

    @Override
    public OnScanListener getListener() {
        return this.listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * No synchronisation, unlike setPaused.
     */
    void setReady(boolean ready) {
        this.ready = ready;
    }

    void setPaused(boolean paused) {
        // notifyAll must run while holding lock's monitor, and it is called only when unpausing,
        // which releases the wait in scanPackageList.
        synchronized (lock) {
            this.paused = paused;
            if (!this.paused) {
                try {
                    lock.notifyAll();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    void setScanState(String state) {
        this.scanState = state;
    }

    @Override
    public void setScanMode(String mode) {
        this.scanMode = mode;
    }

    /**
     * Wraps one native root/package check in a one-item scan: onScanStart with count 1, then
     * onStatus and onScanEnd. The raw native string is returned for the retry methods to parse.
     */
    public String runScan(boolean conditional, String[] args) {
        if (this.listener != null) {
            this.listener.onScanStart("", 1);
        }
        String error = jni.checkRootAndReturnPackage(this.context, conditional, args);
        // ok is false only when the native result equals the decoded marker; any other value,
        // including null, counts as true.
        boolean ok = MultiPrecisionMath.xorText("").equals(error) ? false : true;
        if (this.listener != null) {
            this.listener.onStatus(ok);
            this.listener.onScanEnd("");
        }
        return error;
    }

    @Override
    public boolean isEngineAvailable() {
        return queryEngineStatus();
    }

    /**
     * Same one-item listener bracket as runScan, around the native root-status query; ok is true
     * for any result other than the decoded marker.
     */
    boolean queryEngineStatus() {
        if (this.listener != null) {
            this.listener.onScanStart("", 1);
        }
        String result = jni.checkRootStatus();
        boolean ok = SocketConnection.decodeString("").equals(result) == false;
        if (this.listener != null) {
            this.listener.onStatus(ok);
            this.listener.onScanEnd("");
        }
        return ok;
    }

    public void setFilterMode(int mode) {
        this.filterMode = mode;
    }

    /**
     * Unlike initEngine, a failed engine start is only logged and the scan still starts, with
     * running true. The callback then retries initEngine lazily for each file while sdk is null.
     */
    @Override
    public void initSdk() {
        String xparam;

        if (this.enabled == false) {
            return;
        }

        xparam = context.getApplicationContext().getFilesDir().getPath() + MultiPrecisionMath.xorText("");
        File xfile = new File(xparam);
        String cachePath = context.getApplicationContext().getCacheDir().getAbsolutePath();

        try {
            sdk = Util.initBdav(context, xparam, cachePath);
        } catch (UnsatisfiedLinkError e) {
            if ( Constants.debug )
                e.printStackTrace();
        } catch (BDAVException e) {
            if ( Constants.debug )
                e.printStackTrace();
        }

        this.running = true;
        this.setReady(true);
        this.setScanState("");
        this.startNativeScan();
    }

    /**
     * Rebuilds only when the map is null; callers that want fresh data must null it first. An
     * exception leaves a partly filled map.
     */
    void loadPackageMap() {
        if (this.packageSourceDirs == null) {
            this.packageSourceDirs = new HashMap();
            VLog.log(MultiPrecisionMath.xorText(""), SocketConnection.decodeString("") + packageSourceDirs);
            VLog.log(MultiPrecisionMath.xorText(""), SocketConnection.decodeString("") + context);
            PackageManager pm = this.context.getApplicationContext().getPackageManager();
            VLog.log(MultiPrecisionMath.xorText(""), SocketConnection.decodeString("") + pm);

            try {
                List<ApplicationInfo> packages = pm.getInstalledApplications(0);
                for (ApplicationInfo packageInfo : packages) {
                    this.packageSourceDirs.put(packageInfo.packageName, packageInfo.sourceDir);
                }

            } catch (Exception e) {
            }
        }
    }

    /**************************************************************************
     * Scan
     *************************************************************************/
    @Override
    public String scanPackageFast(String packageName) {
        return this.scanPackageQuick(packageName);
    }

    @Override
    public String scanAppPackage(String packageName) {
        return this.scanPackageWithFilter(packageName);
    }

    /**
     * The native check comes first and its result is returned unchanged when the scanner is
     * disabled. The engine result replaces it only when the scan succeeds.
     */
    String scanPackageQuick(String packageName) {
        String error;
        String path;

        // A null native result would throw NullPointerException here, before any check.
        error = this.jni.checkFile(packageName);
        VLog.log(SocketConnection.decodeString(""), MultiPrecisionMath.xorText("") + error);

        if ( error.equals(SocketConnection.decodeString("")) ) {
            return "";
        }

        if ( this.enabled == false ) {
            return error;
        }

        if ( error.equals("") ) {
            // The map is nulled only on a miss, so the loadPackageMap call below rebuilds it only
            // in that case and otherwise does nothing.
            if ( this.packageSourceDirs.get(packageName) == null )
                this.packageSourceDirs = null;
            this.loadPackageMap();

            path = (String) this.packageSourceDirs.get(packageName);
            if ( Constants.debug )
                Log.d("", MultiPrecisionMath.xorText("") + path);
            // initEngine runs on every call that reaches here, re-initialising the engine even
            // when sdk is already set.
            if ( path != null && this.initEngine() ) {
                if ( this.sdk != null ) {
                    try {
                        // On BDAVException, error keeps the native result.
                        error = this.sdk.scanFile(path);
                    } catch (BDAVException e) {

                    }

                    if( error != null && error != "" ) {
                        VLog.log("", error);
                    }
                }
            }
        }

        return error != null ? error : "";
    }

    /**
     * Like scanPackageQuick, but it can skip system packages, falls back to a direct
     * PackageManager lookup for the path, and starts the engine only when sdk is null.
     */
    String scanPackageWithFilter(String packageName) {
        String error;
        String path;
        PackageInfo aInfo;
        ApplicationInfo aInfo2;
        boolean ok;

        error = this.jni.checkFile(packageName);
        VLog.log(MultiPrecisionMath.xorText(""), packageName + SocketConnection.decodeString("") + error);

        if ( error.equals(MultiPrecisionMath.xorText("")) ) {
            return "";
        }

        if ( this.enabled == false ) {
            return error;
        }

        // With filterMode 1, system packages return the native result without an engine scan. A
        // lookup failure is only printed and the scan goes on.
        if ( this.filterMode == 1 ) {
            try {
                if( this.packageManager == null ) {
                    this.packageManager = this.context.getApplicationContext().getPackageManager();
                }
                aInfo = this.packageManager.getPackageInfo(packageName, 0);
                aInfo2 = aInfo.applicationInfo;

                // system apps are not passed to the engine
                if( (aInfo2.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    VLog.log(SocketConnection.decodeString(""), packageName + MultiPrecisionMath.xorText(""));
                    return error;
                }
            }
            catch( Exception e ){
                e.printStackTrace();
            }
        }

        if ( error.equals("") ) {
            // No-op unless the map was nulled elsewhere, so packages installed after the last
            // rebuild are found through the fallback below.
            this.loadPackageMap();
            path = (String) this.packageSourceDirs.get(packageName);
            if( path == null ) {
                try {
                    aInfo = this.context.getPackageManager().getPackageInfo(packageName, 0);
                    aInfo2 = aInfo.applicationInfo;
                    path = aInfo2.sourceDir;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    return error;
                }
            }

            if ( Constants.debug )
                Log.d("", SocketConnection.decodeString("") + path);
            ok = true;
            if (this.sdk == null) {
                ok = this.initEngine();
            }
            // ok is true when sdk already existed, so this guard only fails after a failed or
            // disabled initialisation.
            if ( ok && this.sdk != null ) {
                try {
                    error = this.sdk.scanFile(path);
                } catch (BDAVException e) {
                    e.printStackTrace();
                }

                if( error != null && error != "" ) {
                    VLog.log("", error);
                }
            }
        }

        return error != null ? error : "";
    }

    /**
     * Path-based version of the same flow: the native check runs with the kind argument, then the
     * engine scans the given path directly, with no package lookup.
     */
    public String scanFile(String kind, String path) {

        String error = jni.checkFilePath(path, kind);
        VLog.log(MultiPrecisionMath.xorText(""), SocketConnection.decodeString("") + error);

        if ( error.equals(MultiPrecisionMath.xorText("")) ) {
            return "";
        }

        if ( this.enabled == false ) {
            return error;
        }

        if ( error.equals("") ) {
            if ( Constants.debug )
                Log.d("", SocketConnection.decodeString("") + path);
            boolean ok = true;
            if (this.sdk == null) {
                ok = this.initEngine();
            }
            if ( ok && this.sdk != null ) {
                try
                {
                    // Failures are swallowed, so the native result is returned when the engine
                    // throws.
                    error = this.sdk.scanFile(path);
                }
                catch(BDAVException e)
                {

                }

                if( error != null && error != "" ) {
                    VLog.log("", error);
                }
            }
        }

        return error != null ? error : "";
    }

    /**
     * Each submission gets a fresh scanner from the SDK; sdk must be non-null here. A
     * BDAVException is only printed and nothing is queued.
     */
    private void submitScan(String packageName, String path, int flags) {
        try {
            this.queueScan(packageName, this.sdk.createScanner(), path, flags);
        } catch (BDAVException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the job to the lowest-indexed slot with an empty queue, polling every 100 ms with no
     * timeout, so the caller blocks until a slot drains.
     */
    private void queueScan(String packageName, BDAVScanner scanner, String path, int flags) {
        int i;
        BDScanThread thread;

        // wait for a scan thread with an empty queue
        while (true) {
            for (i = 0; i < SmartMedicScannerImpl.maxThreads; ++i) {
                if (this.threads[i].queueSize() == 0) {
                    thread = this.threads[i];
                    thread.enqueue(packageName, scanner, path, flags, this.listener);
                    if ( Constants.debug )
                        Log.d("", MultiPrecisionMath.xorText("") + i + SocketConnection.decodeString("") + path);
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
     * Sums a database score for each requested permission that starts with the decoded prefix, and
     * counts how many fall in each of three groups. If all three groups have at least one hit, 30
     * is added: scores 5, 10 and 20 in different groups give 35 + 30 = 65.
     */
    private float calculateRiskScore(String packageName) throws Exception {
        PackageManager pm = this.context.getPackageManager();
        // NameNotFoundException propagates to the caller, which logs it and reports no score.
        PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
        String[] permissions = packageInfo.requestedPermissions;

        float rscore = 0;
        Map detail = null;
        int firstGroupCount = 0;
        int secondGroupCount = 0;
        int thirdGroupCount = 0;

        if (permissions != null) {
            int i;
            for (i = 0; i < permissions.length; i++) {
                if (permissions[i].startsWith(MultiPrecisionMath.xorText(""))) {
                    // The lookup key is the text after the last separator; without a separator,
                    // lastIndexOf returns -1 and the whole permission name is used.
                    String key = permissions[i].substring(permissions[i].lastIndexOf(SocketConnection.decodeString("")) + 1);

                    detail = appDao.queryFirstDetail(this.context, key);
                    if (detail != null) {
                        String value = (String) detail.get(MultiPrecisionMath.xorText(""));
                        // A score that does not parse as a float throws NumberFormatException and
                        // ends the whole calculation.
                        rscore += Float.parseFloat((String) detail.get(SocketConnection.decodeString("")));
                        if ("".equals(value)) {
                            firstGroupCount++;
                        } else if (MultiPrecisionMath.xorText("").equals(value)) {
                            secondGroupCount++;
                        } else if (SocketConnection.decodeString("").equals(value)) {
                            thirdGroupCount++;
                        }
                    }
                }
            }
            if (firstGroupCount > 0 && secondGroupCount > 0 && thirdGroupCount > 0) {
                rscore += 30;
            }
        }

        return rscore;
    }

    /**
     * Failures are only printed, so the listener gets no onPackageScore call for that package.
     */
    void scanSinglePackage(String name) {
        try {
            float risk = this.calculateRiskScore(name);
            if (this.listener != null) {
                this.listener.onPackageScore(name, risk);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Either reloads the native component or starts a full native check, depending on scanMode.
     */
    void startNativeScan() {
        if ("".equals(this.scanMode)) {
            jni.reload();
            return;
        }
        jni.checkAll(false, true);
    }

    /**
     * Reads one column from every row the query returns. On an error it keeps the rows read so
     * far, and the cursor and database are closed in finally in either case.
     */
    List getDatabasePackages() {
        List pkgList = new ArrayList();
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            String sql = MultiPrecisionMath.xorText("");
            db = DatabaseManager.openDatabase(this.context);
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                pkgList.add(cursor.getString(cursor.getColumnIndex(SocketConnection.decodeString(""))));
            }

        } catch (Exception e) {
            e.printStackTrace();

            try {
                throw e;
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } finally {
            DatabaseManager.closeCursor(cursor);
            DatabaseManager.closeDatabase(db);
        }

        return pkgList;
    }

    /**
     * Builds the candidate list from installed packages or from running processes, depending on
     * scanMode, and drops packages whose sourceDir has the decoded prefix or that already appear
     * in the database list. For any other scanMode it returns an empty list.
     */
    List getPackagesToScan() {
        List packages = new ArrayList();
        List osList = new ArrayList();
        List dbPackages = this.getDatabasePackages();
        PackageManager pm = this.context.getPackageManager();
        List<PackageInfo> installedPackages = pm.getInstalledPackages(0);

        if ( "".equals(this.scanMode) ) {
            for (int i = 0; i < installedPackages.size(); i++) {
                PackageInfo packageInfo = installedPackages.get(i);
                if (!packageInfo.applicationInfo.sourceDir.startsWith(SocketConnection.decodeString(""))) {
                    boolean fnd = false;
                    // Linear search of the database list for each package, so the cost grows with
                    // installed count times stored count.
                    for (int j = 0; j < dbPackages.size(); j++) {
                        if (packageInfo.packageName.equals(dbPackages.get(j))) {
                            fnd = true;
                            break;
                        }
                    }
                    if (fnd == false) {
                        packages.add(packageInfo.packageName);
                    }
                }
            }
        } else if ( "".equals(this.scanMode) ) {
            ActivityManager activityManager = (ActivityManager) this.context.getSystemService(MultiPrecisionMath.xorText(""));
            List<ActivityManager.RunningAppProcessInfo> activities = activityManager.getRunningAppProcesses();
            // Keying by package name removes duplicates, since several processes can list the same
            // package.
            Map<String, String> nameMap = new HashMap();

            for (int i = 0; i < activities.size(); i++) {
                ActivityManager.RunningAppProcessInfo activityProcess = activities.get(i);
                String packageList[] = activityProcess.pkgList;
                if (packageList != null) {
                    for (int j = 0; j < packageList.length; j++) {
                        nameMap.put(packageList[j], packageList[j]);
                    }
                }
            }

            for (String name : nameMap.keySet()) {
                // Packages that cannot be looked up are skipped silently.
                try {
                    PackageInfo packageInfo = pm.getPackageInfo(name, 0);
                    if (packageInfo.applicationInfo.sourceDir.startsWith(SocketConnection.decodeString(""))) {
                        continue;
                    }
                    boolean fnd = false;
                    for (int j = 0; j < dbPackages.size(); j++) {
                        if (packageInfo.packageName.equals(dbPackages.get(j))) {
                            fnd = true;
                            break;
                        }
                    }
                    if (fnd == false) {
                        packages.add(name);
                    }
                } catch (Exception e) {

                }
            }
        }

        return packages;
    }

    /**
     * Reports the list size first, then scores packages one at a time on the calling thread.
     * Before each package it stops on cancelled and blocks while paused; onScanEnd fires even
     * after a cancel.
     */
    void scanPackageList() {
        List packages = this.getPackagesToScan();
        if (this.listener != null) {
            this.listener.onScanStart("", packages.size());
        }
        int i = 0;
        while (true) {
            if (i >= packages.size()) break;
            if (this.cancelled) break;
            synchronized (this.lock) {
                // A single wait with no loop: any wake-up, including an interrupt, goes on to the
                // next package without checking paused again.
                if (this.paused) {
                    try {
                        this.lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            String packageName = (String) packages.get(i);
            this.scanSinglePackage(packageName);
            i++;
        }
        if (this.listener != null) {
            this.listener.onScanEnd("");
        }
    }

}
