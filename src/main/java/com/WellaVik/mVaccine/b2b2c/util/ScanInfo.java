package com.WellaVik.mVaccine.b2b2c.util;

/** Hidden-string decoder (hands its argument back) and a banner item: title, text, link. */
public final class ScanInfo {

    public static String decode(String s) { return s; }

    private final String name, hash, signature;

    public ScanInfo(String name, String hash, String signature) {
        this.name = name;
        this.hash = hash;
        this.signature = signature;
    }

    public String getName() { return name; }

    public String getHash() { return hash; }

    public String getSignature() { return signature; }
}
