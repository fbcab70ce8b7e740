/*
 * Click handler that calls scan_mini on the held MainActivity for every click on its view.
 */
package com.WellaVik.mVaccine.b2b2c.main;

import android.view.View;

final class MiniScanClickListener implements View.OnClickListener {
    final MainActivity activity;

    MiniScanClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onClick(View view) {
        this.activity.scan_mini();
    }
}
