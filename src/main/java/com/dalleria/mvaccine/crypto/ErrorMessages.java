package com.dalleria.mvaccine.crypto;

// String decoder: every argument in the code is "", so it hands its argument back.
final class ErrorMessages {
    static String message(String s) {
        return s;
    }
}
