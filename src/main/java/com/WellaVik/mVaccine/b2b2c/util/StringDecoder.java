package com.WellaVik.mVaccine.b2b2c.util;

/** Hidden-string decoder: hands its argument back (the strings stay hidden). */
final class StringDecoder {
    static String decode(String s) { return s; }
}
