/*
 * Runs for every activity once registered as the application's lifecycle callback. When enabled,
 * it marks each new activity's window as secure on creation. On each resume it asks
 * ManagerController.CheckRmControl for a set of apps and passes any non-empty result to the
 * listener together with the resumed activity. All other callbacks do nothing.
 */
package com.WellaVik.mVaccine.b2b2c.util;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager.LayoutParams;

import com.solrelia.smartmedic.ManagerController;

import java.util.Set;

/**
 * Activity 생성/소멸에 따른 작업 Watch
 */
final class ActivityWatcher implements Application.ActivityLifecycleCallbacks {

    /**
     * Called only when the resume-time check returns at least one entry.
     */
    final ManagerController.CkRmActivityListener listener;
    /**
     * Fixed at construction and applied to each activity created afterwards.
     */
    final boolean secureWindow;

    ActivityWatcher(boolean secureWindow, ManagerController.CkRmActivityListener listener) {
        this.secureWindow = secureWindow;
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // FLAG_SECURE keeps the window's content out of screenshots and non-secure displays. It is
        // set at creation, before the activity shows anything.
        if (secureWindow) activity.getWindow().addFlags(LayoutParams.FLAG_SECURE);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // NA
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The check runs only on API 18 and above. Below that, resuming does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Set<?> recordingApps = ManagerController.CheckRmControl(activity);
            if (recordingApps.size() > 0) {
                // The whole set is flattened with toString, so a two-entry set reaches the
                // listener as one string such as "[a, b]".
                listener.onDetected(recordingApps.toString(), activity);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // NA
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // NA
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        // NA
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // NA
    }
}
