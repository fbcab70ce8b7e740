/*
 * run checks rooting retryCount times, pausing delay milliseconds after each check. cancel stops
 * the loop early and waitForExit blocks until the thread ends. setTimerTime schedules a
 * RootingCheckTask on a Timer that cancel also stops. The setters only take effect if called
 * before start, because run reads the fields as it loops.
 */
package com.WellaVik.mVaccine.b2b2c.util;

import android.content.Context;

import java.util.Timer;

/**
 * Hidden-string decoder (hands its argument back) and the periodic rooting-check thread
 * that CommonUtil.startRootingCheckThread runs.
 */
public final class ActionKeys extends Thread {

    public static String decode(String s) { return s; }

    public static String get(String s) { return s; }

    public static String lookupString(String s) { return s; }

    private final Context context;
    private final boolean checkOption;
    /**
     * volatile so a cancel from another thread is seen by the loop's next condition check.
     */
    private volatile boolean cancelled;
    /**
     * With the default of 1 and the default delay of 0, run makes one check and returns.
     */
    private int retryCount = 1;
    private long delay;
    private Timer timer;

    ActionKeys(Context context, boolean checkOption) {
        this.context = context;
        this.checkOption = checkOption;
    }

    // 루팅 체크를 retryCount 번, delay 간격으로 한다.
    @Override
    public void run() {
        // It also sleeps after the last check. With retryCount 3 and delay 1000, it makes three
        // checks and runs for about three seconds.
        for (int i = 0; i < retryCount && !cancelled; i++) {
            CommonUtil.checkRooting(context, checkOption);
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                // An interrupt from cancel ends the thread during the sleep, without one more
                // check.
                return;
            }
        }
    }

    void cancel() {
        cancelled = true;
        if (timer != null) timer.cancel();
        interrupt();
    }

    void waitForExit() {
        // Joining from the thread itself would block forever, so that call returns at once.
        if (Thread.currentThread() == this) return;
        try {
            join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // 지정 시간 후 루팅 체크 스레드를 중지한다.
    void setTimerTime(long timerTime) {
        timer = new Timer();
        // Each call makes a new Timer and only the last one is kept, so cancel stops only the most
        // recent timer.
        timer.schedule(new RootingCheckTask(this), timerTime);
    }

    void setRetryCount(int retryCount) { this.retryCount = retryCount; }

    void setDelay(long delay) { this.delay = delay; }
}
