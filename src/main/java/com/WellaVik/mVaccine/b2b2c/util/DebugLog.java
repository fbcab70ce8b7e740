package com.WellaVik.mVaccine.b2b2c.util;

/** Hidden-string decoder: hands its argument back (the strings stay hidden). */
public final class DebugLog {
    public static String xorDecode(String s) { return s; }
}
