package com.string.codec.runtime;

/** Hidden-string decoder: hands its argument back (the strings stay hidden). */
public final class ReceiverStrings {
    public static String get(String s) { return s; }
}
