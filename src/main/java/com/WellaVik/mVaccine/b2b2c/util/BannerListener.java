package com.WellaVik.mVaccine.b2b2c.util;

import java.util.List;

/** Banner download callbacks (MainBannerAsyncTask, BannerDownloadAsyncTask → the about screen). */
public interface BannerListener {
    void onSetBannerImage(String key, List list);

    void onExeBannerDownloadAsyncTask(String key, String[] names);

    void onExeBannerDownloadAsyncTask(String key, String name);
}
