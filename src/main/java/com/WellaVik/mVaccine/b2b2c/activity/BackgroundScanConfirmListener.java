/*
 * Dialog button handler for BackgroundScanActivity that dismisses the activity's stopDialog,
 * notifies dismissListener, and then posts message 97 to the activity's handler.
 */
package com.WellaVik.mVaccine.b2b2c.activity;

import android.content.DialogInterface;

final class BackgroundScanConfirmListener implements DialogInterface.OnClickListener {
    final BackgroundScanActivity activity;

    @Override
    public void onClick(DialogInterface dialog, int id) {
        this.activity.stopDialog.dismiss();
        // dismissListener may be unset, so it is null-checked and the message is still posted.
        if (this.activity.dismissListener != null) {
            this.activity.dismissListener.onDismiss();
        }
        this.activity.handler.sendEmptyMessage(97);
    }

    BackgroundScanConfirmListener(BackgroundScanActivity bgaActivity) {
        this.activity = bgaActivity;
    }
}
