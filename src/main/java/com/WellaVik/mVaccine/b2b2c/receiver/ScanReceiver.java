/*
 * Broadcast receiver that acts only once a license key is set. For the two actions in its first
 * test, it takes the package name from the intent's data string and starts OnInstallService with
 * that name and the debug flag. From API 26 it starts that service as a foreground service. The
 * other action branches only write debug logs. Action names, extra keys and log text come from
 * ReceiverStrings and ActionKeys lookups.
 */
package com.WellaVik.mVaccine.b2b2c.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.WellaVik.mVaccine.b2b2c.service.OnInstallService;
import com.WellaVik.mVaccine.b2b2c.util.ActionKeys;
import com.WellaVik.mVaccine.b2b2c.util.CommonUtil;
import com.WellaVik.mVaccine.b2b2c.util.Global;
import com.string.codec.runtime.ReceiverStrings;
import com.solrelia.smartmedic.VLog;
import com.solrelia.smartmedic.core.Constants;

public final class ScanReceiver extends BroadcastReceiver {
    private static String LOG_TAG = "";
    Context mContext = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.mContext = context;
        try {
            // With an empty license key, every broadcast is ignored whatever its action.
            if (Constants.license_key.length() > 0) {
                // Calling equals on the looked-up key rather than on getAction means a null action
                // fails the match instead of throwing.
                if (ReceiverStrings.get("").equals(intent.getAction()) || ActionKeys.get("").equals(intent.getAction())) {
                    if (Global.debug) {
                        Log.d(LOG_TAG, ReceiverStrings.get("") + intent.getDataString() + ActionKeys.get("") + CommonUtil.isRunFromScanActivity + ReceiverStrings.get("") + CommonUtil.isRunFromBackgroundScanActivity);
                    }
                    // strip the "package:" scheme from the data string
                    String packageName = intent.getDataString().substring(8);
                    // OnInstallService stops itself unless the intent has an action, extras, the
                    // expected action and a package-name extra, so the action and extra key set
                    // here must agree with the ones it checks.
                    Intent serviceIntent = new Intent(context, OnInstallService.class);
                    serviceIntent.setAction(ActionKeys.get(""));
                    serviceIntent.putExtra(ReceiverStrings.get(""), packageName);
                    serviceIntent.putExtra(ActionKeys.get(""), Global.debug);
                    VLog.log(LOG_TAG, ReceiverStrings.get(""));
                    // From API 26 a service started this way must use startForegroundService, and
                    // OnInstallService calls startForeground on those versions.
                    if (Build.VERSION.SDK_INT >= 26) {
                        context.startForegroundService(serviceIntent);
                    } else {
                        context.startService(serviceIntent);
                    }
                } else if (ActionKeys.get("").equals(intent.getAction())) {
                    if (Global.debug) {
                        Log.d(LOG_TAG, ReceiverStrings.get("") + intent.getDataString());
                    }
                } else if (ActionKeys.get("").equals(intent.getAction())) {
                    if (Global.debug) {
                        Log.d(LOG_TAG, ReceiverStrings.get("") + intent.getDataString());
                    }
                } else if (ActionKeys.get("").equals(intent.getAction()) && Global.debug) {
                    Log.d(LOG_TAG, ReceiverStrings.get("") + intent.getDataString());
                }
            }
        } catch (NoSuchFieldError ex) {
            ex.printStackTrace();
        } catch (OutOfMemoryError oe) {
            oe.printStackTrace();
        }
    }
}
