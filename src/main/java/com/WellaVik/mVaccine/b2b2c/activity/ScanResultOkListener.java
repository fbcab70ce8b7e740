/*
 * Dialog button handler that closes the dialog, then sets result code 1200 on the activity held by
 * the ScanDialogHost and finishes that activity.
 */
package com.WellaVik.mVaccine.b2b2c.activity;

import android.content.DialogInterface;

final class ScanResultOkListener implements DialogInterface.OnClickListener {
    final ScanDialogHost host;

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        this.host.activity.setResult(1200);
        this.host.activity.finish();
    }

    ScanResultOkListener(ScanDialogHost scanDialogHost) {
        this.host = scanDialogHost;
    }
}
