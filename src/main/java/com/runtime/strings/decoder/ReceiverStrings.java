package com.runtime.strings.decoder;

/** Hidden-string decoder: hands its argument back (the strings stay hidden). */
public final class ReceiverStrings {
    public static String decode(String s) { return s; }
}
