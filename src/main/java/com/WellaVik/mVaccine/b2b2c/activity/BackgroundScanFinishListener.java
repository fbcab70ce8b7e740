/*
 * Dialog button handler that closes the dialog, reports result code 1210 through
 * BackgroundScan.setResultAndBroadcasting, finishes that screen, and sets BackgroundScanActivity's
 * shared static scanState to SCAN_STATE_CONTINUE.
 */
package com.WellaVik.mVaccine.b2b2c.activity;

import android.content.DialogInterface;

final class BackgroundScanFinishListener implements DialogInterface.OnClickListener {
    final BackgroundScan scan;

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        this.scan.setResultAndBroadcasting(1210);
        this.scan.finish();
        BackgroundScanActivity.scanState = BackgroundScanActivity.SCAN_STATE_CONTINUE;
    }

    BackgroundScanFinishListener(BackgroundScan backgroundScan) {
        this.scan = backgroundScan;
    }
}
