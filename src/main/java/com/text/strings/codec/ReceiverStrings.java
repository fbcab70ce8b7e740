package com.text.strings.codec;

/** Hidden-string decoder: hands its argument back (the strings stay hidden). */
public final class ReceiverStrings {
    public static String decrypt(String s) { return s; }
}
