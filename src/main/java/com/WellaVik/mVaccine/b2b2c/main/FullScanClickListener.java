/*
 * Click handler that calls scan_full on the held MainActivity for every click on its view.
 */
package com.WellaVik.mVaccine.b2b2c.main;

import android.view.View;

final class FullScanClickListener implements View.OnClickListener {
    final MainActivity activity;

    FullScanClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onClick(View view) {
        this.activity.scan_full();
    }
}
