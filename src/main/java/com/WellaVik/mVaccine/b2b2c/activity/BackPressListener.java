/*
 * Forwards any click on its view to the held BackgroundScanActivity's onBackPressed, so the view
 * acts like the back key.
 */
package com.WellaVik.mVaccine.b2b2c.activity;

import android.view.View;

final class BackPressListener implements View.OnClickListener {
    final BackgroundScanActivity activity;

    BackPressListener(BackgroundScanActivity bgaActivity) {
        this.activity = bgaActivity;
    }

    @Override
    public void onClick(View view) {
        this.activity.onBackPressed();
    }
}
