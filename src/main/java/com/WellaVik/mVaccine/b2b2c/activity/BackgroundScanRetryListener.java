/*
 * Dialog button handler that, like the finish handler, reports result 1210 and finishes the
 * BackgroundScan, but then calls restartScan and sets the shared static scanState to
 * SCAN_STATE_STOP instead.
 */
package com.WellaVik.mVaccine.b2b2c.activity;

import android.content.DialogInterface;

final class BackgroundScanRetryListener implements DialogInterface.OnClickListener {
    final BackgroundScan scan;

    BackgroundScanRetryListener(BackgroundScan backgroundScan) {
        this.scan = backgroundScan;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        this.scan.setResultAndBroadcasting(1210);
        this.scan.finish();
        this.scan.restartScan();
        BackgroundScanActivity.scanState = BackgroundScanActivity.SCAN_STATE_STOP;
    }
}
