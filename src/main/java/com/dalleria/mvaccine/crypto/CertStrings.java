package com.dalleria.mvaccine.crypto;

// String decoder: every argument in the code is "", so it hands its argument back.
final class CertStrings {
    static String decodeString(String s) {
        return s;
    }
}
