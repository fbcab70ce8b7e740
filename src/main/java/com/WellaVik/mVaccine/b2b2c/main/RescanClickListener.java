/*
 * Click handler that calls clearResults and then refresh on MainActivity, so the refresh always
 * runs after the old results are cleared.
 */
package com.WellaVik.mVaccine.b2b2c.main;

import android.view.View;

final class RescanClickListener implements View.OnClickListener {
    final MainActivity activity;

    RescanClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onClick(View view) {
        this.activity.clearResults();
        this.activity.refresh();
    }
}
