/*
 * Service started by ScanReceiver with a package name. It checks the intent, and on API 26 and
 * above it moves to the foreground with notification 13233. It stops at once for system apps and
 * otherwise hands the package to an InstallScanThread. That thread calls stop when it finishes,
 * which logs and calls stopSelf, and onDestroy then cancels the notification on API 26 and above.
 */
package com.WellaVik.mVaccine.b2b2c.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.WellaVik.mVaccine.b2b2c.util.CommonUtil;
import com.WellaVik.mVaccine.b2b2c.util.Global;
import com.WellaVik.mVaccine.b2b2c.util.NotificationHelper;
import com.WellaVik.mVaccine.b2b2c.util.ServiceStrings;
import com.solrelia.smartmedic.VLog;
import com.solrelia.smartmedic.core.Constants;

public final class OnInstallService extends Service {
    final String tag = OnInstallService.class.getSimpleName();
    /**
     * The latest startId, used only in the stop log line; stop calls the no-argument stopSelf,
     * which ends the service regardless of later start ids.
     */
    private int startId;

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(ServiceStrings.get(""));
            // 13233 is the id passed to startForeground, so this removes the foreground
            // notification.
            notificationManager.cancel(13233);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    void stop() {
        stop("");
    }

    void stop(String reason) {
        VLog.log(this.tag, ServiceStrings.get("") + reason + ServiceStrings.get("") + this.startId);
        stopSelf();
    }

    private void startForegroundNotification() {
        String iconName = ServiceStrings.get(Build.VERSION.SDK_INT >= 21 ? "" : "");
        getString(getResourceId(ServiceStrings.get(""), ServiceStrings.get("")));
        String title = getString(getResourceId(ServiceStrings.get(""), ServiceStrings.get("")));
        String text = getString(getResourceId(ServiceStrings.get(""), ServiceStrings.get("")));
        // The same text is passed for both text arguments, and the icon is found by name through
        // getResourceId.
        Notification buildBasicNotification = NotificationHelper.buildNotification(getApplicationContext(), null, title, text, text, getResourceId(ServiceStrings.get(""), iconName), true, false);
        // After startForegroundService on API 26 and above, the platform requires this call soon
        // after the service starts, or it stops the app.
        startForeground(13233, buildBasicNotification);
    }

    public int getResourceId(String resType, String resName) {
        // Looks up a resource by type and name in this package; getIdentifier returns 0 when no
        // such resource exists.
        return getResources().getIdentifier(resName, resType, getPackageName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId2) {
        this.startId = startId2;
        // With no intent, action or extras, the service stops at once without scanning.
        if (intent == null || intent.getAction() == null || intent.getExtras() == null) {
            stop(ServiceStrings.get(""));
        } else {
            // Sets both the app's and the library's debug flags from the extra, which defaults to
            // false.
            Constants.debug = Global.debug = intent.getBooleanExtra(ServiceStrings.get(""), false);
            Bundle bundle = intent.getExtras();
            if (!intent.getAction().equals(ServiceStrings.get("")) || !bundle.containsKey(ServiceStrings.get(""))) {
                stop(ServiceStrings.get(""));
            } else {
                // Foreground promotion happens before the system-app check, so it also runs for
                // packages that are then skipped.
                if (Build.VERSION.SDK_INT >= 26) {
                    startForegroundNotification();
                }
                String pkg = bundle.getString(ServiceStrings.get(""));
                // System apps are not scanned; the service stops without starting a thread.
                if (CommonUtil.isSystemApp(getApplicationContext().getPackageManager(), pkg)) {
                    stop();
                } else {
                    new InstallScanThread(this, pkg).start();
                }
            }
        }
        // START_NOT_STICKY means that a killed service is not recreated until another start
        // command arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
