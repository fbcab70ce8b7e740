/*
 * Static helpers that wrap an external scan engine for root and remote-control checks, read and
 * write small files in the app's private storage, report flagged apps to a server, and do assorted
 * package, network, intent and UI tasks. Each rooting check sets SmartMedicJni.checkSUFile, takes
 * checkRootLock, initialises SmartMedic, confirms the engine is ready and then runs a
 * SmartMedicScannerImpl scan, so only one scan runs at a time. The file helpers share one layout:
 * an Integer count, then that many maps, written by localMapWritetoFile and read back by
 * localMapReadtoFile. Server reports build a JSON body, send it on a ReportUploadThread and join
 * it, so each call blocks until the upload ends. One ActionKeys thread is kept in a static field;
 * it is created by a start method and cleared by stopRootingCheckThread.
 */
package com.WellaVik.mVaccine.b2b2c.util;

import static com.WellaVik.mVaccine.b2b2c.util.ExtraKeys.decode;
import static com.WellaVik.mVaccine.b2b2c.util.StringCodec.xorDecode;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalleria.mvaccine.crypto.Base64Codec;
import com.solrelia.smartmedic.ManagerController;
import com.solrelia.smartmedic.SmartMedic;
import com.solrelia.smartmedic.VLog;
import com.solrelia.smartmedic.core.Constants;
import com.solrelia.smartmedic.core.SmartMedicJni;
import com.solrelia.smartmedic.core.SmartMedicScannerImpl;
import com.solrelia.smartmedic.core.SmartMedicUpdaterImpl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CommonUtil {
    /**
     * The single background check thread. The start methods create it only when this is null, and
     * stopRootingCheckThread sets it back to null so a later start can build a new one.
     */
    private static ActionKeys rootingThread;
    public static final int ROOTING_EXIT_APP = 0;
    public static final int ROOTING_YES = 2;
    public static final int ROOTING_YES_OR_NO = 1;
    private static String TAG = "";
    /**
     * Shared by runRootingCheck, runRootingScan and checkRootingFallback. The scans are serialized
     * across threads, and each of them releases the lock by hand on every return path.
     */
    public static ReentrantLock checkRootLock = new ReentrantLock();
    public static boolean isRun = false;
    public static boolean isRunFgOrBg = false;
    public static boolean isRunFromScanActivity = false;
    public static boolean isRunFromBackgroundScanActivity = false;

    /**
     * Saves the list of maps to a fixed file under getFilesDir(). When mode matches the decoded
     * merge mode and overwrite is false, the entries already in the file are appended after the
     * new ones. The dedupe pass then keeps the first match, so new entries win over stored ones.
     * The caller's list and its maps are changed in place: entries are removed and one key is
     * deleted from each map before it is written.
     */
    public static void localMapWritetoFile(Context context, List list, String mode, boolean overwrite) {
        FileOutputStream fileOutputStream = null;
        try {
            String sb = new StringBuilder().insert(0, context.getFilesDir().getAbsolutePath()).append("").toString();
            new File(sb).mkdirs();
            String sb2 = new StringBuilder().insert(0, sb).append(xorDecode("")).toString();
            File file = new File(sb2);
            // Creates an empty file on first use, so the following exists() check holds and the
            // merge read runs even when nothing was saved yet.
            if (!file.exists()) {
                file.createNewFile();
            }
            if (file.exists() && mode.equals(decode(""))) {
                // Returns an empty list if the file is empty or unreadable, because
                // localMapReadtoFile catches its own failures, so merging then adds nothing.
                ArrayList localMapReadtoFile = localMapReadtoFile(context);
                if (!overwrite) {
                    for (int i = 0; i < localMapReadtoFile.size(); i++) {
                        list.add(localMapReadtoFile.get(i));
                    }
                }
            }
            fileOutputStream = new FileOutputStream(sb2);
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(bufferedOutputStream);
            if (Global.debug) {
                Log.d(TAG, xorDecode(""));
            }
            // Drop later entries that match an earlier entry, ignoring case
            int index = 0;
            while (index < list.size()) {
                String value = (String) ((Map) list.get(index)).get(decode(""));
                index++;
                for (int later = index; later < list.size(); later++) {
                    String laterValue = (String) ((Map) list.get(later)).get(xorDecode(""));
                    // A map whose value under the looked-up key is null throws
                    // NullPointerException here. That exception is not an IOException, so it
                    // reaches the Throwable branch and is rethrown.
                    if (value.compareToIgnoreCase(laterValue) == 0) {
                        list.remove(later);
                        if (Global.debug) {
                            Log.d(TAG, new StringBuilder().insert(0, decode("")).append(later).append(xorDecode("")).append(laterValue).toString());
                        }
                        // Removing shifts the next entry into the current slot. Stepping back
                        // makes the loop's later++ land on that same slot again, so it is not
                        // skipped.
                        later--;
                    }
                }
            }
            if (Global.debug) {
                Log.d(TAG, new StringBuilder().insert(0, decode("")).append(list.size()).toString());
            }
            // The count is written first because localMapReadtoFile reads exactly this many maps
            // after it and stops.
            objectOutputStream.writeObject(list.size());
            for (int i = 0; i < list.size(); i++) {
                ((Map) list.get(i)).remove(xorDecode(""));
                objectOutputStream.writeObject(list.get(i));
            }
            objectOutputStream.writeObject(list);
            objectOutputStream.flush();
            objectOutputStream.close();
            bufferedOutputStream.close();
            fileOutputStream.close();
            if (Global.debug) {
                Log.d(TAG, decode(""));
            }
        } catch (IOException e) {
            // IOExceptions are logged only in debug mode and swallowed. The caller gets no signal,
            // and a partly written file may be left behind.
            if (Global.debug) {
                Log.d(TAG, new StringBuilder().insert(0, xorDecode("")).append(e.getMessage()).toString());
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        } catch (Throwable th) {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e3) {
                    e3.printStackTrace();
                }
            }
            throw th;
        }
    }

    /**
     * Loads a properties file from getFilesDir() and returns it as a Map of string pairs. I/O
     * failures are only printed. Because the Properties object exists before the file is opened, a
     * missing or unreadable file yields an empty map rather than null.
     */
    public static Map parsingINI(Context context) {
        FileInputStream inputStream = null;
        Properties properties = null;
        try {
            String sb = new StringBuilder().insert(0, context.getFilesDir().getAbsolutePath()).append("").toString();
            new File(sb).mkdirs();
            String sb2 = new StringBuilder().insert(0, sb).append(xorDecode("")).toString();
            // Builds a File object that is never used. Unlike the writers, this method does not
            // create the file, so a missing file ends in FileNotFoundException and an empty map.
            new File(sb2);
            properties = new Properties();
            inputStream = new FileInputStream(sb2);
            properties.load(inputStream);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
        return properties;
    }

    /**
     * Stores checkSUFile in the engine's static SmartMedicJni.checkSUFile before scanning. The
     * value stays in place for later scans until another variant overwrites it.
     */
    public static String checkRooting(Context context, boolean scanOption, String[] detectedApp, int checkSUFile) {
        VLog.log(TAG, new StringBuilder().insert(0, decode("")).append(checkSUFile).toString());
        SmartMedicJni.checkSUFile = checkSUFile;
        return runRootingCheck(context, scanOption, detectedApp);
    }

    /**
     * Returns true as soon as any Build field matches one of the decoded fingerprint, model,
     * manufacturer, brand/device or product patterns. Only when none match does it ask the package
     * manager for launch intents of three decoded package names, and any one that resolves also
     * counts as an emulator.
     */
    public static boolean isEmulator(Context context) {
        boolean z = Build.FINGERPRINT.startsWith(xorDecode("")) || Build.FINGERPRINT.startsWith(decode("")) || Build.MODEL.contains(xorDecode("")) || Build.MODEL.contains(decode("")) || Build.MODEL.contains(xorDecode("")) || Build.MODEL.contains(decode("")) || Build.MANUFACTURER.contains(xorDecode("")) || Build.MANUFACTURER.contains(decode("")) || (Build.BRAND.startsWith(xorDecode("")) && Build.DEVICE.startsWith(decode(""))) || xorDecode("").equals(Build.PRODUCT);
        if (!z) {
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(decode(""));
            Intent launchIntent2 = context.getPackageManager().getLaunchIntentForPackage(xorDecode(""));
            Intent launchIntent3 = context.getPackageManager().getLaunchIntentForPackage(decode(""));
            if (launchIntent != null || launchIntent2 != null || launchIntent3 != null) {
                z = true;
            }
        }
        return z;
    }

    /**
     * Merges the given map into the properties file. Keys are a decoded prefix followed by an
     * index from 0 to map.size() - 1, so the map must hold exactly those indexed keys. A value is
     * written only when it differs from the one stored in the file.
     */
    public static void localMapWritetoINI(Context context, Map map) {
        String sb = new StringBuilder().insert(0, context.getFilesDir().getAbsolutePath()).append("").toString();
        new File(sb).mkdirs();
        String sb2 = new StringBuilder().insert(0, sb).append(xorDecode("")).toString();
        if (Global.debug) {
            Log.d(TAG, new StringBuilder().insert(0, decode("")).append(sb2).toString());
        }
        File file = new File(sb2);
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Properties properties = new Properties();
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(sb2);
            properties.load(inputStream);
            // Reads the same file a second time through parsingINI, which gives the stored values
            // to compare against. The properties loaded just above are the ones that are changed
            // and saved.
            Map parsingINI = parsingINI(context);
            for (int i = 0; i < map.size(); i++) {
                // The call on the map's own value throws NullPointerException if an indexed key is
                // missing. That exception is not caught here.
                if (!map.get(new StringBuilder().insert(0, xorDecode("")).append(i).toString()).equals(parsingINI.get(new StringBuilder().insert(0, decode("")).append(i).toString()))) {
                    properties.setProperty(new StringBuilder().insert(0, xorDecode("")).append(i).toString(), (String) map.get(new StringBuilder().insert(0, decode("")).append(i).toString()));
                }
                // The whole file is rewritten after each index, so the file on disk reflects every
                // change applied so far.
                outputStream = new FileOutputStream(sb2);
                properties.store(outputStream, "");
                outputStream.close();
            }
        } catch (FileNotFoundException e2) {
            e2.printStackTrace();
        } catch (IOException e3) {
            e3.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception e4) {
            }
        }
    }

    /**
     * Returns false on API levels below 18 without asking the engine. Otherwise it reports true if
     * ManagerController lists any remote-control entries, or, failing that, any entries from
     * CheckMir, and false only when both lists are empty.
     */
    public static boolean ckRmControl(Context context) {
        VLog.log(TAG, xorDecode(""));
        if (Build.VERSION.SDK_INT < 18) {
            return false;
        }
        int size = ManagerController.CheckRmControl(context).size();
        boolean detected = true;
        if (size > 0) {
            VLog.log(TAG, decode(""));
        } else if (ManagerController.CheckMir(context).size() > 0) {
            VLog.log(TAG, xorDecode(""));
        } else {
            detected = false;
        }
        VLog.log(TAG, new StringBuilder().insert(0, decode("")).append(detected).toString());
        return detected;
    }

    /**
     * Writes into the engine's global Constants.productKey, which getRealtimeCheckYN reads back.
     * The value is shared by every user of Constants.
     */
    public static void setRealtimeCheckYN(String str) {
        Constants.productKey = str;
    }

    public static String getRealtimeCheckYN() {
        return Constants.productKey;
    }

    /**
     * Resets checkSUFile to 0 so that a value left by an earlier checkRooting call with a
     * checkSUFile argument does not carry over.
     */
    public static String checkRootingDefault(Context context, boolean scanOption, String[] detectedApp) {
        SmartMedicJni.checkSUFile = 0;
        return runRootingCheck(context, scanOption, detectedApp);
    }

    public static String checkRootingVso(Context context, boolean scanOption, String[] detectedApp, boolean vsoMode) {
        SmartMedicJni.checkSUFile = 0;
        // Also sets the global SmartMedic.vsoMode, which stays set for later scans made through
        // any variant.
        SmartMedic.vsoMode = vsoMode;
        return runRootingCheck(context, scanOption, detectedApp);
    }

    /**
     * Runs one engine scan under checkRootLock. detectedApp must have at least one element, since
     * the scan's result code and detectedApp[0] drive the follow-up. When the code matches the
     * decoded "root app found" value, the package name in detectedApp[0] is replaced by its label
     * through findRootingAppName. If the package can't be resolved, the code is changed to another
     * decoded value.
     */
    private static String runRootingCheck(Context context, boolean scanOption, String[] detectedApp) {
        VLog.log(TAG, xorDecode(""));
        VLog.log(TAG, decode(""));
        checkRootLock.lock();
        String runScan;
        try {
            SmartMedic.init(context);
            // When the engine isn't ready, the lock is released and a decoded status is returned,
            // and no scan is attempted.
            if (!SmartMedic.isEngineReady(context, true)) {
                VLog.log(TAG, xorDecode(""));
                checkRootLock.unlock();
                return decode("");
            }
            runScan = new SmartMedicScannerImpl(context).runScan(scanOption, detectedApp);
            if (Global.debug) {
                Log.d(TAG, new StringBuilder().insert(0, xorDecode("")).append(runScan).toString());
            }
            if (Global.debug) {
                Log.d(TAG, new StringBuilder().insert(0, decode("")).append(detectedApp[0]).toString());
            }
            // When Global.checkRootProcess is off, one decoded result is remapped to another
            // before the app-name step runs.
            if (!Global.checkRootProcess && xorDecode("").equals(runScan)) {
                runScan = decode("");
            }
            if (xorDecode("").equals(runScan)) {
                String findRootingAppName = findRootingAppName(context, detectedApp[0]);
                if (findRootingAppName == null) {
                    runScan = decode("");
                } else {
                    detectedApp[0] = findRootingAppName;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The new array replaces only the local reference. The caller's array keeps whatever
            // the scan had put in it before the failure.
            detectedApp = new String[2];
            runScan = xorDecode("");
            boolean ready;
            // Readiness is checked again to choose between returning a decoded "not ready" status
            // and returning the decoded failure result in runScan. A RuntimeException here
            // releases the lock before it is rethrown.
            try {
                ready = SmartMedic.isEngineReady(context, true);
            } catch (RuntimeException e2) {
                checkRootLock.unlock();
                throw e2;
            }
            if (!ready) {
                VLog.log(TAG, decode(""));
                checkRootLock.unlock();
                return xorDecode("");
            }
        }
        VLog.log(TAG, new StringBuilder().insert(0, decode("")).append(runScan).append(xorDecode("")).append(detectedApp).toString());
        VLog.log(TAG, decode(""));
        checkRootLock.unlock();
        return runScan;
    }

    /**
     * Reads back the file written by localMapWritetoFile: an Integer count, then that many
     * HashMaps. Anything stored after the counted maps is not read. On any failure (missing file,
     * bad cast, truncated data) it returns the maps read so far, so the result is never null and
     * may be empty.
     */
    public static ArrayList localMapReadtoFile(Context context) {
        ArrayList arrayList = new ArrayList();
        FileInputStream fileInputStream = null;
        BufferedInputStream bufferedInputStream = null;
        ObjectInputStream objectInputStream = null;
        try {
            String sb = new StringBuilder().insert(0, context.getFilesDir().getAbsolutePath()).append("").toString();
            new File(sb).mkdirs();
            String sb2 = new StringBuilder().insert(0, sb).append(decode("")).toString();
            if (new File(sb2).exists() && Global.debug) {
                Log.d(TAG, xorDecode(""));
            }
            fileInputStream = new FileInputStream(sb2);
            bufferedInputStream = new BufferedInputStream(fileInputStream);
            objectInputStream = new ObjectInputStream(bufferedInputStream);
            int intValue = (Integer) objectInputStream.readObject();
            for (int i = 0; i < intValue; i++) {
                HashMap hashMap = (HashMap) objectInputStream.readObject();
                arrayList.add(hashMap);
            }
            objectInputStream.close();
        } catch (Exception e) {
            if (Global.debug) {
                Log.d(TAG, decode(""));
            }
            e.printStackTrace();
        } finally {
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
                if (bufferedInputStream != null) {
                    bufferedInputStream.close();
                }
                if (objectInputStream != null) {
                    objectInputStream.close();
                }
            } catch (Exception e2) {
            }
        }
        return arrayList;
    }

    /**
     * The two-argument form uses runRootingScan. That path calls the engine's retrying default
     * scan and skips the readiness check and the app-name step.
     */
    public static String checkRootingDefault(Context context, boolean scanOption) {
        SmartMedicJni.checkSUFile = 0;
        return runRootingScan(context, scanOption);
    }

    public static String checkRooting(Context context, boolean scanOption, String[] detectedApp) {
        SmartMedicJni.checkSUFile = 0;
        return runRootingCheck(context, scanOption, detectedApp);
    }

    public static String checkRootingDefault(Context context, boolean scanOption, String[] detectedApp, int checkSUFile) {
        SmartMedicJni.checkSUFile = checkSUFile;
        return runRootingCheck(context, scanOption, detectedApp);
    }

    /**
     * Takes the same lock as the other scans. Any Exception from init or the scan becomes a
     * decoded failure string and does not propagate.
     */
    private static String runRootingScan(Context context, boolean scanOption) {
        checkRootLock.lock();
        String str;
        try {
            SmartMedic.init(context);
            str = new SmartMedicScannerImpl(context).runScanDefaultWithRetry(scanOption);
        } catch (Exception e) {
            str = decode("");
        }
        if (Global.debug) {
            Log.d(TAG, new StringBuilder().insert(0, xorDecode("")).append(str).toString());
        }
        checkRootLock.unlock();
        return str;
    }

    /**
     * Goes through checkRootingFallback, which adds the engine readiness checks around the
     * retrying default scan.
     */
    public static String checkRooting(Context context, boolean scanOption) {
        SmartMedicJni.checkSUFile = 0;
        return checkRootingFallback(context, scanOption);
    }

    /**
     * Returns true only if a non-system app with an activity matching the decoded action and
     * category has the given package name, compared ignoring case. Installed apps without such an
     * activity, and system apps, give false.
     */
    public static boolean isPkgInstalled(Context context, String packageName) {
        Intent intent = new Intent(xorDecode(""), null);
        intent.addCategory(decode(""));
        // 270532608 is 0x10200000, that is FLAG_ACTIVITY_NEW_TASK |
        // FLAG_ACTIVITY_RESET_TASK_IF_NEEDED. The package manager query does not depend on it.
        intent.setFlags(270532608);
        for (ResolveInfo resolveInfo : context.getPackageManager().queryIntentActivities(intent, 0)) {
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            if (!isSystemInfo(resolveInfo) && activityInfo.applicationInfo.packageName.equalsIgnoreCase(packageName)) {
                return true;
            }
        }
        return false;
    }

    public static String getLibraryDirAPI(Context context) {
        // nativeLibraryDir exists from API 9, and older levels get null. getLibraryDir then
        // appends to that null, which yields the text "null".
        return Build.VERSION.SDK_INT >= 9 ? new StringBuilder().insert(0, context.getApplicationContext().getApplicationInfo().nativeLibraryDir).append("").toString() : null;
    }

    public static String getDualEngineDate(Context context) {
        return new SmartMedicUpdaterImpl(context).getServerVersion();
    }

    /**
     * Builds one JSON entry per map in arrayList, each holding a converted name, the APK digest,
     * package name, label, version and installer, and posts them with device and site identifiers.
     * If any single entry fails, for example because the package was uninstalled, the whole report
     * is dropped. A null or empty list sends nothing.
     */
    public static void sendDetectedMalware(Context context, String serverUrl, ArrayList arrayList) {
        VLog.log(TAG, xorDecode(""));
        JSONObject deviceObject = new JSONObject();
        JSONObject requestObject = new JSONObject();
        JSONArray jSONArray = new JSONArray();
        PackageManager packageManager = context.getPackageManager();
        String requestUrl = new StringBuilder().insert(0, serverUrl).append(decode("")).toString();
        if (arrayList != null && arrayList.size() > 0) {
            try {
                for (int i = 0; i < arrayList.size(); i++) {
                    new HashMap();
                    Map map = (Map) arrayList.get(i);
                    String packageName = (String) map.get(xorDecode(""));
                    VLog.log(TAG, new StringBuilder().insert(0, decode("")).append(packageName).toString());
                    String convertVirusName = convertVirusName((String) map.get(xorDecode("")));
                    VLog.log(TAG, new StringBuilder().insert(0, decode("")).append(convertVirusName).toString());
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                    String aPKHash = getAPKHash(applicationInfo.publicSourceDir);
                    String applicationLabel = (String) packageManager.getApplicationLabel(applicationInfo);
                    String versionName = context.getPackageManager().getPackageInfo(applicationInfo.packageName, 0).versionName;
                    String installerPackageName = packageManager.getInstallerPackageName(packageName);
                    // getInstallerPackageName returns null for sideloaded apps. An empty string
                    // keeps the JSON field present.
                    if (installerPackageName == null) {
                        installerPackageName = "";
                    }
                    JSONObject appObject = new JSONObject();
                    appObject.put(xorDecode(""), convertVirusName);
                    appObject.put(decode(""), aPKHash);
                    appObject.put(xorDecode(""), packageName);
                    appObject.put(decode(""), applicationLabel);
                    appObject.put(xorDecode(""), versionName);
                    appObject.put(decode(""), installerPackageName);
                    jSONArray.put(appObject);
                }
                // The device ID is the hex digest of the UUID stored by getDeviceUUId, so it stays
                // the same across calls on one install.
                String deviceId = sha1(getDeviceUUId(context));
                String siteId = Constants.site_id;
                String ownPackageName = context.getPackageName();
                deviceObject.put(xorDecode(""), deviceId);
                deviceObject.put(decode(""), siteId);
                deviceObject.put(xorDecode(""), ownPackageName);
                deviceObject.put(decode(""), jSONArray);
                requestObject.put(xorDecode(""), deviceObject);
            } catch (Exception e) {
                VLog.log(TAG, decode(""));
                e.printStackTrace();
                return;
            }
            ReportUploadThread reportUploadThread = new ReportUploadThread(requestUrl, requestObject.toString());
            reportUploadThread.start();
            try {
                // join() makes the upload synchronous. The calling thread waits for the network
                // round trip, and an interrupt only ends the wait early.
                reportUploadThread.join();
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }
            JSONObject result = reportUploadThread.getResult();
            try {
                // Any problem reading the response, such as a missing status field, a non-numeric
                // value or a null result, is caught below and only printed.
                int parseInt = Integer.parseInt(result.getString(xorDecode("")));
                VLog.log(TAG, new StringBuilder().insert(0, decode("")).append(parseInt).toString());
                // Only a 200 status triggers follow-up uploads. Each package named in the response
                // goes through uploadAPK in turn, and each upload blocks until it is done.
                if (parseInt == 200) {
                    JSONArray jSONArray2 = result.getJSONArray(xorDecode(""));
                    for (int i = 0; i < jSONArray2.length(); i++) {
                        String uploadPackageName = jSONArray2.getJSONObject(i).getString(decode(""));
                        uploadAPK(context, uploadPackageName, serverUrl);
                    }
                }
            } catch (Exception e3) {
                e3.printStackTrace();
            }
        }
    }

    /**
     * Returns null when the package isn't installed or has no application info. If the label is
     * empty, the package name is returned unchanged. Otherwise the label is wrapped between a
     * decoded prefix and suffix.
     */
    public static String findRootingAppName(Context context, String packageName) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            if (packageInfo == null || packageInfo.applicationInfo == null) {
                packageName = null;
            } else {
                String charSequence = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
                if (Global.debug) {
                    Log.d(TAG, new StringBuilder().insert(0, decode("")).append(charSequence).toString());
                }
                if (!TextUtils.isEmpty(charSequence)) {
                    packageName = new StringBuilder().insert(0, xorDecode("")).append(charSequence).append(decode("")).toString();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            if (Global.debug) {
                e.printStackTrace();
            }
            packageName = null;
        }
        return packageName;
    }

    /**
     * Same lock and readiness handling as runRootingCheck, without the detectedApp follow-up. When
     * the engine is ready, an exception from the scan becomes the decoded failure string.
     */
    private static String checkRootingFallback(Context context, boolean scanOption) {
        VLog.log(TAG, decode(""));
        VLog.log(TAG, xorDecode(""));
        checkRootLock.lock();
        String str;
        try {
            SmartMedic.init(context);
            if (!SmartMedic.isEngineReady(context, true)) {
                VLog.log(TAG, decode(""));
                checkRootLock.unlock();
                return xorDecode("");
            }
            str = new SmartMedicScannerImpl(context).runScanDefaultWithRetry(scanOption);
        } catch (Exception e) {
            str = decode("");
            boolean ready;
            try {
                ready = SmartMedic.isEngineReady(context, true);
            } catch (RuntimeException e2) {
                checkRootLock.unlock();
                throw e2;
            }
            if (!ready) {
                VLog.log(TAG, xorDecode(""));
                checkRootLock.unlock();
                return decode("");
            }
            e.printStackTrace();
        }
        VLog.log(TAG, new StringBuilder().insert(0, xorDecode("")).append(str).toString());
        VLog.log(TAG, decode(""));
        checkRootLock.unlock();
        return str;
    }

    /**
     * Posts a package's digest with the hashed device ID to a decoded endpoint under serverUrl. If
     * the package lookup or hashing fails, the exception is printed and whatever part of the JSON
     * was built is still sent. The response status is only logged.
     */
    public static void uploadAPK(Context context, String packageName, String serverUrl) {
        VLog.log(TAG, xorDecode(""));
        JSONObject jSONObject = new JSONObject();
        JSONObject jSONObject2 = new JSONObject();
        String str3 = new StringBuilder().insert(0, serverUrl).append(decode("")).toString();
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            String str4 = applicationInfo.publicSourceDir;
            String sha1 = sha1(getDeviceUUId(context));
            String str5 = (String) packageManager.getApplicationLabel(applicationInfo);
            // The same variable first holds the APK path and then is overwritten with that file's
            // digest.
            str4 = getAPKHash(str4);
            jSONObject.put(xorDecode(""), sha1);
            jSONObject.put(decode(""), packageName);
            jSONObject.put(xorDecode(""), str4);
            jSONObject2.put(decode(""), jSONObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This constructor also takes the package name and PackageManager, unlike the one used for
        // plain reports.
        ReportUploadThread reportUploadThread = new ReportUploadThread(str3, jSONObject2.toString(), packageName, packageManager);
        reportUploadThread.start();
        try {
            reportUploadThread.join();
        } catch (InterruptedException e2) {
            e2.printStackTrace();
        }
        JSONObject result = reportUploadThread.getResult();
        try {
            int parseInt = Integer.parseInt(result.getString(xorDecode("")));
            VLog.log(TAG, new StringBuilder().insert(0, decode("")).append(parseInt).toString());
        } catch (Exception e3) {
            e3.printStackTrace();
        }
    }

    /**
     * Does nothing for null or empty input. A URL that starts with neither decoded prefix gets the
     * first one prepended before it is parsed.
     */
    public static void launchWebpage(Context context, String str) {
        if (str != null && !str.equalsIgnoreCase("")) {
            if (!(str.startsWith(xorDecode("")) || str.startsWith(decode("")))) {
                str = new StringBuilder().insert(0, xorDecode("")).append(str).toString();
            }
            Intent intent = new Intent(decode(""), Uri.parse(str));
            // 268435456 is FLAG_ACTIVITY_NEW_TASK. It is needed because the context may not be an
            // Activity, and startActivity from a non-Activity context requires it.
            intent.setFlags(268435456);
            context.startActivity(intent);
        }
    }

    /**
     * Skips three characters from the first occurrence of a decoded marker, then cuts at the first
     * occurrence of a decoded delimiter if present. If the marker is absent, indexOf gives -1, so
     * the text starts at index 2. isBannerUrlPkgInstalled checks for the marker first.
     */
    public static String getPkgnameFromMarketUrl(String str) {
        str = str.substring(str.indexOf(xorDecode("")) + 3);
        return str.contains(decode("")) ? str.substring(0, str.indexOf(xorDecode(""))) : str;
    }

    /**
     * Has no effect if a thread already exists, even if that thread was started with different
     * options. Call stopRootingCheckThread first to change the options.
     */
    public static void startRootingCheckThread(Context context, boolean checkOption) {
        if (rootingThread == null) {
            rootingThread = new ActionKeys(context, checkOption);
            rootingThread.start();
        }
    }

    /**
     * Recurses into nested groups. EditText and Button both extend TextView, so the first test
     * covers every TextView. Other leaf views are left alone.
     */
    public static void setFont(ViewGroup viewGroup, Typeface typeface) {
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = viewGroup.getChildAt(i);
            if ((childAt instanceof TextView) || (childAt instanceof EditText) || (childAt instanceof Button)) {
                ((TextView) childAt).setTypeface(typeface);
            } else if (childAt instanceof ViewGroup) {
                setFont((ViewGroup) childAt, typeface);
            }
        }
    }

    public static boolean isBannerUrlPkgInstalled(Context context, String str) {
        return !str.contains(xorDecode("")) ? false : isPkgInstalled(context, getPkgnameFromMarketUrl(str));
    }

    public static void stopRootingCheckThread() {
        if (rootingThread != null) {
            // cancel() and then waitForExit() block until the thread ends, so clearing the field
            // afterwards means no old thread is still running when a new one is created.
            rootingThread.cancel();
            rootingThread.waitForExit();
            rootingThread = null;
        }
    }

    /**
     * Needs a thread created by a start method first. Without one, rootingThread is null and this
     * throws in debug builds.
     */
    public static void setTimerTimeForDebug(long timerTime) {
        if (Global.debug) {
            rootingThread.setTimerTime(timerTime);
        }
    }

    /**
     * Extracts a short name from an engine detection string. In the first two branches it cuts
     * from a decoded marker and keeps the text from offset 8 or 5 up to a decoded terminator.
     * Otherwise, if a separator is present and the split gives more than three parts, the third
     * part is kept. With exactly three parts the string is returned unchanged. Empty input returns
     * at once.
     */
    public static String convertVirusName(String str) {
        if (str.equals("")) {
            return str;
        }
        if (str.contains(xorDecode(""))) {
            str = str.substring(str.indexOf(decode("")));
            return str.substring(8, str.indexOf(xorDecode("")));
        } else if (str.contains(decode(""))) {
            str = str.substring(str.indexOf(xorDecode("")));
            return str.substring(5, str.indexOf(decode("")));
        } else {
            if (str.contains(xorDecode(""))) {
                String[] split = str.split(decode(""));
                if (split.length > 3) {
                    str = split[2];
                }
            }
            return str;
        }
    }

    /**
     * Digests the file with the decoded algorithm and returns lowercase hex. A missing file gives
     * an empty string rather than an exception, while other I/O errors propagate.
     */
    public static String getAPKHash(String str) throws NoSuchAlgorithmException, IOException {
        try {
            RandomAccessFile randomAccessFile = new RandomAccessFile(str, xorDecode(""));
            MessageDigest instance = MessageDigest.getInstance(decode(""));
            byte[] bArr = new byte[16384];
            long offset = 0L;
            long length = randomAccessFile.length();
            // Feed the file to the digest in chunks of at most 16 KB
            while (offset < length) {
                long remaining = length - offset;
                long chunkSize = 16384;
                if (remaining >= chunkSize) {
                    remaining = chunkSize;
                }
                int count = (int) remaining;
                randomAccessFile.read(bArr, 0, count);
                instance.update(bArr, 0, count);
                offset += (long) count;
            }
            randomAccessFile.close();
            byte[] digestBuffer = new byte[instance.getDigestLength()];
            byte[] digest = instance.digest();
            StringBuffer stringBuffer = new StringBuffer();
            for (byte b : digest) {
                // Adding 256 forces three hex digits, and dropping the first leaves exactly two.
                // Byte 0x0A gives 266 → "10a" → "0a", and byte -1 gives 511 → "1ff" → "ff".
                stringBuffer.append(Integer.toString((b & 255) + 256, 16).substring(1));
            }
            return stringBuffer.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns false at the first name not present in the cache dir. An empty array returns true.
     */
    public static boolean isAllExsitInCache(Context context, String[] strArr) {
        for (String fileName : strArr) {
            if (!isExistInCacheDir(context, fileName)) {
                return false;
            }
        }
        return true;
    }

    public static String getAppLable(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(context.getApplicationInfo().packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Falls back to an empty string when the app's own package can't be found.
        return (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "");
    }

    public static String getLocalEngineVersion(Context context) {
        return new SmartMedicUpdaterImpl(context).getProgress();
    }

    /**
     * Tries candidate library directories in order, each probed by checking a decoded file under
     * it. The first is built from the package name, the second from getFilesDir() with a decoded
     * part removed, the third is nativeLibraryDir, and the last is a decoded path. The last
     * candidate is returned even if its probe fails, so the result can point to a directory
     * without the file.
     */
    public static String getLibraryDir(Context context) {
        String libraryDir = new StringBuilder().insert(0, xorDecode("")).append(context.getPackageName()).append(decode("")).toString();
        File file = new File(new StringBuilder().insert(0, libraryDir).append(xorDecode("")).toString());
        VLog.log(decode(""), new StringBuilder().insert(0, libraryDir).append(xorDecode("")).append(file.exists()).toString());
        if (!file.exists()) {
            libraryDir = new StringBuilder().insert(0, context.getFilesDir().getAbsolutePath().replace(decode(""), "")).append(xorDecode("")).toString();
            file = new File(new StringBuilder().insert(0, libraryDir).append(decode("")).toString());
            VLog.log(xorDecode(""), new StringBuilder().insert(0, libraryDir).append(decode("")).append(file.exists()).toString());
        }
        if (!file.exists()) {
            libraryDir = getLibraryDirAPI(context);
            file = new File(new StringBuilder().insert(0, libraryDir).append(xorDecode("")).toString());
            VLog.log(decode(""), new StringBuilder().insert(0, libraryDir).append(xorDecode("")).append(file.exists()).toString());
        }
        if (!file.exists()) {
            libraryDir = decode("");
            File fallbackFile = new File(new StringBuilder().insert(0, libraryDir).append(xorDecode("")).toString());
            VLog.log(decode(""), new StringBuilder().insert(0, libraryDir).append(xorDecode("")).append(fallbackFile.exists()).toString());
        }
        VLog.log(decode(""), new StringBuilder().insert(0, xorDecode("")).append(libraryDir).toString());
        return libraryDir;
    }

    public static void startRootingCheckThread(Context context, boolean checkOption, int retryCount, long delay) {
        if (rootingThread == null) {
            rootingThread = new ActionKeys(context, checkOption);
            rootingThread.setRetryCount(retryCount);
            rootingThread.setDelay(delay);
            rootingThread.start();
        }
    }

    /**
     * Null input returns null. Otherwise it hashes the platform-default byte encoding with the
     * decoded algorithm and hex-encodes each byte with two digits, as in getAPKHash.
     */
    public static String sha1(String str) throws NoSuchAlgorithmException {
        if (str == null) {
            return null;
        }
        byte[] digest = MessageDigest.getInstance(decode("")).digest(str.getBytes());
        StringBuffer stringBuffer = new StringBuffer();
        for (byte b : digest) {
            stringBuffer.append(Integer.toString((b & 255) + 256, 16).substring(1));
        }
        return stringBuffer.toString();
    }

    public static String[] getSlideBannerArray(String str) {
        // Returns null, not an empty array, for null or empty input. The decoded separator is
        // treated as a regular expression by split.
        return (str == null || str.equalsIgnoreCase("")) ? null : str.split(decode(""));
    }

    public static void launchMarket(Context context, String str) {
        if (str != null && !str.equalsIgnoreCase("")) {
            Intent intent = new Intent(decode(""));
            // FLAG_ACTIVITY_NEW_TASK again, so non-Activity contexts can start the intent.
            intent.setFlags(268435456);
            intent.setData(Uri.parse(str));
            context.startActivity(intent);
        }
    }

    public static boolean getConnectivityStatus(Context context) {
        // Types 1 and 0 are ConnectivityManager.TYPE_WIFI and TYPE_MOBILE. Any other active
        // network type, and having no active network, return false and are logged.
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(xorDecode(""))).getActiveNetworkInfo();
        if (activeNetworkInfo != null) {
            if (activeNetworkInfo.getType() == 1) {
                return true;
            }
            if (activeNetworkInfo.getType() == 0) {
                return true;
            }
        }
        VLog.log(TAG, decode(""));
        return false;
    }

    public static boolean isExistInCacheDir(Context context, String str) {
        // Only checks existence, so a directory with that name also counts.
        String path = new StringBuilder().insert(0, context.getCacheDir().getAbsolutePath()).append("").append(str).toString();
        return new File(path).exists();
    }

    public static void startRootingCheckThread(Context context, boolean checkOption, int retryCount) {
        if (rootingThread == null) {
            rootingThread = new ActionKeys(context, checkOption);
            rootingThread.setRetryCount(retryCount);
            rootingThread.start();
        }
    }

    /**
     * Creates and saves a random UUID on first use. The value is reloaded after saving, so callers
     * always get what storage holds and later calls return the same ID.
     */
    public static String getDeviceUUId(Context context) {
        if (ExtraKeys.loadDeviceUuid(context).equalsIgnoreCase("")) {
            ExtraKeys.saveDeviceUuid(context, UUID.randomUUID().toString());
        }
        return ExtraKeys.loadDeviceUuid(context);
    }

    private static boolean isSystemInfo(ResolveInfo resolveInfo) {
        // Bit 1 is ApplicationInfo.FLAG_SYSTEM.
        return (resolveInfo.activityInfo.applicationInfo.flags & 1) != 0;
    }

    /**
     * Unlike the other helpers this is an instance method, so it needs a CommonUtil object. Any
     * active network counts, whatever its type.
     */
    public boolean isNetworkConnected(Context context) {
        return ((ConnectivityManager) context.getSystemService(xorDecode(""))).getActiveNetworkInfo() != null;
    }

    public static String getLocalPatternVersion(Context context) {
        return new SmartMedicUpdaterImpl(context).getDownloadPath();
    }

    /**
     * Posts the hashed device ID with Constants.site_id and Constants.license_key to a decoded
     * endpoint, and blocks until the upload thread finishes. If the digest algorithm is
     * unavailable, the raw UUID is sent instead. The response status is only logged.
     */
    public static void sendDeviceInfo(Context context, String serverUrl) {
        String requestUrl = new StringBuilder().insert(0, serverUrl).append(xorDecode("")).toString();
        VLog.log(TAG, new StringBuilder().insert(0, decode("")).append(requestUrl).toString());
        JSONObject jSONObject = new JSONObject();
        JSONObject jSONObject2 = new JSONObject();
        try {
            String sha1;
            try {
                sha1 = sha1(getDeviceUUId(context));
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                sha1 = getDeviceUUId(context);
            }
            jSONObject2.put(xorDecode(""), sha1);
            jSONObject2.put(decode(""), Constants.site_id);
            jSONObject2.put(xorDecode(""), Constants.license_key);
            jSONObject.put(decode(""), jSONObject2);
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        ReportUploadThread reportUploadThread = new ReportUploadThread(requestUrl, jSONObject.toString());
        reportUploadThread.start();
        try {
            reportUploadThread.join();
        } catch (InterruptedException e3) {
            e3.printStackTrace();
        }
        JSONObject result = reportUploadThread.getResult();
        try {
            int parseInt = Integer.parseInt(result.getString(xorDecode("")));
            VLog.log(TAG, new StringBuilder().insert(0, decode("")).append(parseInt).toString());
        } catch (Exception e4) {
            e4.printStackTrace();
        }
    }

    /**
     * Returns true only when the package exists and has FLAG_SYSTEM set. Lookup failures are
     * printed and count as not a system app.
     */
    public static boolean isSystemApp(PackageManager packageManager, String str) {
        boolean systemApp = true;
        try {
            if ((packageManager.getPackageInfo(str, 0).applicationInfo.flags & 1) == 0) {
                systemApp = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            systemApp = false;
        }
        if (systemApp) {
            VLog.log(TAG, new StringBuilder().insert(0, decode("")).append(str).toString());
        }
        return systemApp;
    }

    public static boolean isAppOnForeground(Context context, String str) {
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = ((ActivityManager) context.getSystemService(xorDecode(""))).getRunningAppProcesses();
        if (runningAppProcesses == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppProcesses) {
            // Importance 100 is RunningAppProcessInfo.IMPORTANCE_FOREGROUND. The match is on the
            // exact process name. The method returns false when the system gives no list.
            if (runningAppProcessInfo.importance == 100 && runningAppProcessInfo.processName.equals(str)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Despite its name it returns the resolved string, not an ID. An unknown name gives identifier
     * 0, getString then throws, and defaultValue is returned.
     */
    public static String getStringResourceId(Context context, String name, String defaultValue) {
        String defType = decode("");
        try {
            return context.getString(context.getResources().getIdentifier(name, defType, context.getPackageName()));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static void registerCkRmOnResume(Application application, boolean checkOption, ManagerController.CkRmActivityListener ckRmActivityListener) {
        VLog.log(TAG, xorDecode(""));
        try {
            // An init failure is only printed, and the lifecycle watcher is registered anyway.
            SmartMedic.init(application);
        } catch (Exception e) {
            e.printStackTrace();
        }
        application.registerActivityLifecycleCallbacks(new ActivityWatcher(checkOption, ckRmActivityListener));
    }

    public static void setDisplaySecure(Application application) {
        application.registerActivityLifecycleCallbacks(new SecureWindowWatcher());
    }

    /**
     * BigInteger drops leading zero bytes, so the hex can be shorter than 32 characters. The
     * decoded pad is prepended until the length reaches 32.
     */
    private static String digestHex(String str) {
        try {
            byte[] digest = MessageDigest.getInstance(xorDecode("")).digest(str.getBytes());
            str = new BigInteger(1, digest).toString(16);
            while (str.length() < 32) {
                str = new StringBuilder().insert(0, decode("")).append(str).toString();
            }
            return str;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public static String checkRmPkgByEng(Context context) {
        // Runs the engine check only when both the license key and the site ID are non-empty.
        // Otherwise it returns an empty string without initialising anything.
        if (!"".equalsIgnoreCase(Constants.license_key) && !"".equalsIgnoreCase(Constants.site_id)) {
            try {
                SmartMedic.init(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return new ManagerController(context).checkRmAllPkg(context);
        }
        return "";
    }

    /**
     * XORs the first string's default-encoding bytes with the second's, repeating the key. For 5
     * data bytes and a 2-byte key the key indices are 0,1,0,1,0. An empty key with non-empty data
     * throws ArithmeticException from the modulo.
     */
    private static byte[] xorBytes(String str, String str2) {
        byte[] bytes = str.getBytes();
        byte[] bytes2 = str2.getBytes();
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (bytes[i] ^ bytes2[i % bytes2.length]);
        }
        return bytes;
    }

    /**
     * Returns Base64Codec.decode of the input, whatever the method's name suggests.
     */
    private static byte[] encodeBytes(byte[] bArr) {
        return Base64Codec.decode(bArr);
    }

    /**
     * Returns Base64Codec.encode of the input, the mirror of encodeBytes.
     */
    private static byte[] decodeBytes(byte[] bArr) {
        return Base64Codec.encode(bArr);
    }
}
