package com.strings.receiver.decode;

/** Hidden-string decoder: hands its argument back (the strings stay hidden). */
public final class ReceiverStrings {
    public static String lookupString(String s) { return s; }
}
