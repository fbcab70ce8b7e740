/*
 * Worker thread started by OnInstallService to check one newly reported package. It initialises
 * SmartMedic, and if the native library has loaded, it decides whether to disable the scanner. It
 * then runs a fast scan of the package, records any detection name in the database, and hands off
 * to ScanNotifier. When run reaches its end, it closes the database and asks the service to stop.
 */
package com.WellaVik.mVaccine.b2b2c.service;

import com.WellaVik.mVaccine.b2b2c.util.ActionKeys;
import com.WellaVik.mVaccine.b2b2c.util.CommonUtil;
import com.WellaVik.mVaccine.b2b2c.util.DBManager;
import com.WellaVik.mVaccine.b2b2c.util.ScanNotifier;
import com.solrelia.smartmedic.SmartMedic;
import com.solrelia.smartmedic.SmartMedicScanner;
import com.solrelia.smartmedic.VLog;
import com.solrelia.smartmedic.core.SmartMedicJni;
import com.solrelia.smartmedic.core.SmartMedicScannerImpl;

import java.io.File;
import java.util.concurrent.locks.ReentrantLock;

final class InstallScanThread extends Thread {
    private DBManager dbManager;
    /**
     * Each instance creates its own lock, so it is never shared with another thread.
     */
    private ReentrantLock lock;
    private String packageName;
    final OnInstallService service;

    InstallScanThread(OnInstallService onInstallService, String pkg) {
        this.service = onInstallService;
        this.packageName = pkg;
        this.lock = new ReentrantLock();
        // The DBManager is obtained in the constructor, on the thread that creates this object,
        // with version 1.
        this.dbManager = DBManager.getInstance(onInstallService.getApplicationContext(), ActionKeys.get(""), null, 1);
    }

    @Override
    public void run() {
        boolean installed;
        this.lock.lock();
        try {
            SmartMedic.init(this.service.getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (SmartMedicJni.loaded) {
            VLog.log(this.service.tag, ActionKeys.get(""));
            SmartMedicScanner fastScanner = new SmartMedicScannerImpl(this.service.getApplicationContext());
            // Installation status comes from SmartMedic.checkInstalled, or, when a library
            // directory is used, from whether a given file exists in that directory.
            if (!SmartMedic.usesLibraryDir(this.service.getApplicationContext())) {
                installed = SmartMedic.checkInstalled(this.service.getApplicationContext());
            } else {
                installed = new File(CommonUtil.getLibraryDir(this.service.getApplicationContext()) + ActionKeys.get("")).exists();
            }
            VLog.log(this.service.tag, ActionKeys.get("") + installed);
            if (installed) {
                fastScanner.setEnabled(false);
            }
            String vname = fastScanner.scanPackageFast(this.packageName);
            // A null or empty name means no detection, so nothing is stored or notified.
            if (vname != null && !vname.equals("")) {
                VLog.log(this.service.tag, ActionKeys.get("") + vname);
                // The insert is skipped when checkVList reports true for this package, but the
                // notification below still fires either way.
                if (!this.dbManager.checkVList(this.packageName)) {
                    this.dbManager.insertVList("", this.packageName, vname, ActionKeys.get(""));
                }
                ScanNotifier.handleDetectionIntent(this.service, null);
            }
        }
        if (this.dbManager != null) {
            this.dbManager.closeDatabase();
        }
        this.lock.unlock();
        // stop logs an empty reason and calls stopSelf on the service.
        this.service.stop();
    }
}
