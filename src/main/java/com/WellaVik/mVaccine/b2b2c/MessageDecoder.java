package com.WellaVik.mVaccine.b2b2c;

/** Hidden-string decoder: hands its argument back (the strings stay hidden). */
public final class MessageDecoder {
    public static String decode(String s) { return s; }
}
