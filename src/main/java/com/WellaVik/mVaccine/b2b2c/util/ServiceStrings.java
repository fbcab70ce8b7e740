package com.WellaVik.mVaccine.b2b2c.util;

/** Hidden-string decoder: hands its argument back (the strings stay hidden). */
public final class ServiceStrings {
    public static String get(String s) { return s; }
}
