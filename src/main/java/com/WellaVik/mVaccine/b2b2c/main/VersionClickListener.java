/*
 * Click handler that calls getVersion on the held MainActivity for each click and ignores any
 * value it returns.
 */
package com.WellaVik.mVaccine.b2b2c.main;

import android.view.View;

final class VersionClickListener implements View.OnClickListener {
    final MainActivity activity;

    VersionClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onClick(View view) {
        this.activity.getVersion();
    }
}
