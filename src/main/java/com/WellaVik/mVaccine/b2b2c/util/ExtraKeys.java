/*
 * Holds the SDK's SharedPreferences readers and writers. Every accessor opens the same private
 * preference file and reads or writes one key. Int reads give 0 and the uuid read gives "" when
 * nothing is stored.
 */
package com.WellaVik.mVaccine.b2b2c.util;

import android.content.Context;
import android.content.SharedPreferences;

/** Hidden-string decoder (hands its argument back) and the SDK's preferences (hidden names). */
public final class ExtraKeys {

    public static String decode(String s) { return s; }

    public static String get(String s) { return s; }

    public static String lookupString(String s) { return s; }

    private static SharedPreferences prefs(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app. The lookup is repeated on every
        // call and nothing is cached here.
        return context.getSharedPreferences(decode(""), Context.MODE_PRIVATE);
    }

    public static int getBannerMaxIndex(Context context) { return prefs(context).getInt(decode(""), 0); }

    public static int getBannerCount(Context context) { return prefs(context).getInt(get(""), 0); }

    /**
     * apply writes to disk asynchronously, so a read that follows at once in the same process sees
     * the new value, but a process killed right after may lose it.
     */
    public static void setBannerIndex(Context context, int index) { prefs(context).edit().putInt(decode(""), index).apply(); }

    public static String loadDeviceUuid(Context context) { return prefs(context).getString(lookupString(""), ""); }

    public static void saveDeviceUuid(Context context, String uuid) { prefs(context).edit().putString(lookupString(""), uuid).apply(); }

    /**
     * Same async apply as the other setters.
     */
    public static void saveVersion(Context context, int version) { prefs(context).edit().putInt(get(""), version).apply(); }
}
