/*
 * Timer task that, each time its timer fires, stops the rooting-check thread through CommonUtil.
 * It logs first when Global.debug is set. Exceptions are caught and printed, so a failure does not
 * propagate out of run() and cancel the owning Timer.
 */
package com.WellaVik.mVaccine.b2b2c.util;

import android.util.Log;

import com.strings.receiver.decode.ReceiverStrings;

import java.util.TimerTask;

final class RootingCheckTask extends TimerTask {

    final ActionKeys actionKeys;

    RootingCheckTask(ActionKeys actionKeys) {
        this.actionKeys = actionKeys;
    }

    @Override
    public void run() {

        try {
            // 루팅 체크 스레드를 중지한다.
            if (Global.debug) {
                Log.d(ExtraKeys.lookupString(""), ReceiverStrings.lookupString(""));
            }
            CommonUtil.stopRootingCheckThread();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
