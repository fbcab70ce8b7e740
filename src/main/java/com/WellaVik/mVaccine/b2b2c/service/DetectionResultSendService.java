/*
 * Started service that, on each start command, broadcasts a detection notice with code 1100
 * through ScanNotifier, stops itself, and returns START_NOT_STICKY so the system does not recreate
 * it after it is killed. openResultLog builds an intent for ResultLogActivity with one string
 * extra and three false boolean extras, then starts that activity.
 */
package com.WellaVik.mVaccine.b2b2c.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.WellaVik.mVaccine.b2b2c.activity.ResultLogActivity;
import com.WellaVik.mVaccine.b2b2c.util.ExtraKeys;
import com.WellaVik.mVaccine.b2b2c.util.ScanNotifier;
import com.WellaVik.mVaccine.b2b2c.util.ServiceStrings;

public final class DetectionResultSendService extends Service {
    private final String tag = DetectionResultSendService.class.getSimpleName();

    private void openResultLog() {
        Intent intent = new Intent(this, ResultLogActivity.class);
        intent.putExtra(ServiceStrings.get(""), ExtraKeys.get(""));
        intent.putExtra(ServiceStrings.get(""), false);
        intent.putExtra(ExtraKeys.get(""), false);
        intent.putExtra(ServiceStrings.get(""), false);
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; returning null refuses bind requests.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ScanNotifier.broadcastDetection(this, 1100);
        // stopSelf runs right after the broadcast, so the service lives for only one command.
        stopSelf();
        return Service.START_NOT_STICKY;
    }
}
