/*
 * Registered as activity lifecycle callbacks, it adds FLAG_SECURE to each activity window as the
 * activity is created. Screenshots and non-secure screen capture of those windows are then
 * blocked. The other six callbacks do nothing.
 */
package com.WellaVik.mVaccine.b2b2c.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.WindowManager.LayoutParams;

/** 모든 Activity 화면에 FLAG_SECURE 를 건다. */
final class SecureWindowWatcher implements Application.ActivityLifecycleCallbacks {
    /**
     * The flag is set in onActivityCreated, before the first frame, so no unprotected frame is
     * drawn.
     */
    @Override public void onActivityCreated(Activity activity, Bundle bundle) { activity.getWindow().addFlags(LayoutParams.FLAG_SECURE); }
    @Override public void onActivityStarted(Activity activity) { }
    @Override public void onActivityResumed(Activity activity) { }
    @Override public void onActivityPaused(Activity activity) { }
    @Override public void onActivityStopped(Activity activity) { }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) { }
    @Override public void onActivityDestroyed(Activity activity) { }
}
