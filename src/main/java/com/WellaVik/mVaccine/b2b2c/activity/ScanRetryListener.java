/*
 * Retry handler for ScanActivity that dismisses the activity's alertDialog, sets its isPaused and
 * cancelled flags to false, and starts a fresh ScanActivityUpdateThread for that activity.
 */
package com.WellaVik.mVaccine.b2b2c.activity;

import android.content.DialogInterface;

final class ScanRetryListener implements DialogInterface.OnClickListener {
    final ScanActivity activity;

    ScanRetryListener(ScanActivity scanActivity) {
        this.activity = scanActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.alertDialog.dismiss();
        this.activity.isPaused = false;
        this.activity.cancelled = false;
        new ScanActivityUpdateThread(this.activity).start();
    }
}
