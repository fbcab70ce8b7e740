/*
 * Click handler that opens ScanActivity's exit dialog only while isScanning is true and isPaused
 * is false; any other click does nothing.
 */
package com.WellaVik.mVaccine.b2b2c.activity;

import android.view.View;

final class ScanStartListener implements View.OnClickListener {
    final ScanActivity activity;

    ScanStartListener(ScanActivity scanActivity) {
        this.activity = scanActivity;
    }

    @Override
    public void onClick(View view) {
        if (this.activity.isScanning && !this.activity.isPaused) {
            this.activity.showExitDialog();
        }
    }
}
