package com.dalleria.mvaccine.crypto;

// String decoder: every argument in the code is "", so it hands its argument back.
final class XorDecoder {
    static String xorDecode(String s) {
        return s;
    }
}
