package com.WellaVik.mVaccine.b2b2c.activity;

import android.content.DialogInterface;

final class ScanResultOkListener implements DialogInterface.OnClickListener {
    final ScanDialogHost host;

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        this.host.owner.setResult(1200);
        this.host.owner.finish();
    }

    ScanResultOkListener(ScanDialogHost scanDialogHost) {
        this.host = scanDialogHost;
    }
}
