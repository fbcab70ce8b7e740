package com.WellaVik.mVaccine.b2b2c.activity;

import android.view.View;

final class ScanDialogCloseListener implements View.OnClickListener {
    final ScanDialogHost host;

    ScanDialogCloseListener(ScanDialogHost scanDialogHost) {
        this.host = scanDialogHost;
    }

    @Override
    public void onClick(View view) {
        this.host.owner.dialogClosed = true;
        this.host.owner.dialog.dismiss();
        this.host.owner.dialog = null;
    }
}
