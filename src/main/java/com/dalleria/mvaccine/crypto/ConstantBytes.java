/*
 * Holds DER byte patterns that other classes compare byte for byte against parsed certificate and
 * key-file data. Each non-empty entry is a complete tag-length-value or structure prefix, not just
 * the content bytes. A match therefore needs the source slice to start at the tag byte. The
 * encoded entries cover the X.520 name attribute types, the rsaEncryption algorithm identifier
 * with its NULL parameter, a Korean key-file attribute header, and the PBES2, PBKDF2 and SEED
 * cipher identifiers. The class has no methods and no state beyond these static arrays.
 */
package com.dalleria.mvaccine.crypto;

/**
 * ConstantBytes - identifier byte sequences compared against record data.
 */
public final class ConstantBytes {

    // X.520 countryName 2.5.4.6
    public static final byte[] keyE = {0x06, 0x03, 0x55, 0x04, 0x06};
    // X.520 organizationName 2.5.4.10
    public static final byte[] keyQ = {0x06, 0x03, 0x55, 0x04, 0x0a};
    // X.520 organizationalUnitName 2.5.4.11
    public static final byte[] keyJ = {0x06, 0x03, 0x55, 0x04, 0x0b};
    // X.520 commonName 2.5.4.3
    public static final byte[] keyS = {0x06, 0x03, 0x55, 0x04, 0x03};
    public static final byte[] keyA = {};
    public static final byte[] keyX = {};
    public static final byte[] keyO = {};
    public static final byte[] keyD = {};
    public static final byte[] keyDLower = {};
    public static final byte[] keyK = {};
    public static final byte[] keyH = {};
    public static final byte[] keyHUpper = {};
    public static final byte[] keyX2 = {};
    public static final byte[] keyZ = {};
    public static final byte[] keyC = {};
    public static final byte[] keyIdentifier = {};
    // AlgorithmIdentifier rsaEncryption, NULL (PKCS#8 PrivateKeyInfo)
    public static final byte[] keyRUpper = {0x30, 0x0d, 0x06, 0x09, 0x2a, (byte)0x86, 0x48, (byte)0x86, (byte)0xf7, 0x0d, 0x01, 0x01, 0x01, 0x05, 0x00};
    /**
     * keyV through keyIUpper form the table that MessageText.detectType checks, in that order,
     * against the extension's key-holder octets. The first entry whose comparison returns 0
     * decides which text is returned. Reordering these declarations changes nothing, but
     * reordering the checks in detectType does.
     */
    public static final byte[] keyV = {};
    public static final byte[] keyT = {};
    public static final byte[] keyCLower = {};
    public static final byte[] keyTLower = {};
    public static final byte[] keyJLower = {};
    public static final byte[] keyL = {};
    public static final byte[] keyG = {};
    public static final byte[] keyFUpper = {};
    public static final byte[] keyB = {};
    public static final byte[] keyP = {};
    public static final byte[] keyF = {};
    public static final byte[] keyAUpper = {};
    public static final byte[] keyZUpper = {};
    public static final byte[] keyR2 = {};
    public static final byte[] keyIUpper = {};
    public static final byte[] keyI = {};
    public static final byte[] keyKUpper = {};
    public static final byte[] keyS2 = {};
    public static final byte[] keyBUpper = {};
    public static final byte[] keyLUpper = {};
    public static final byte[] keyM = {};
    // [0] attributes { randomNum 1.2.410.200004.10.1.1.3 SET { BIT STRING (20 bytes follow) } } (KISA NPKI key file)
    public static final byte[] keyMUpper = {(byte)0xa0, 0x27, 0x30, 0x25, 0x06, 0x0a, 0x2a, (byte)0x83, 0x1a, (byte)0x8c, (byte)0x9a, 0x44, 0x0a, 0x01, 0x01, 0x03, 0x31, 0x17, 0x03, 0x15, 0x00};
    public static final byte[] keyN = {};
    public static final byte[] keyEUpper = {};
    public static final byte[] keyY = {};
    public static final byte[] keyGUpper = {};
    // OID 1.2.840.113549.1.5.12 PBKDF2
    public static final byte[] keyDerivationOid = {0x06, 0x09, 0x2a, (byte)0x86, 0x48, (byte)0x86, (byte)0xf7, 0x0d, 0x01, 0x05, 0x0c};
    // OID 1.2.840.113549.1.5.13 PBES2
    public static final byte[] nestedSchemeOid = {0x06, 0x09, 0x2a, (byte)0x86, 0x48, (byte)0x86, (byte)0xf7, 0x0d, 0x01, 0x05, 0x0d};
    // OID 1.2.410.200004.1.15 pbeWithSHA1AndSeed-CBC
    public static final byte[] primaryCipherOid = {0x06, 0x08, 0x2a, (byte)0x83, 0x1a, (byte)0x8c, (byte)0x9a, 0x44, 0x01, 0x0f};
    // OID 1.2.410.200004.1.4 seedCBC
    public static final byte[] secondaryCipherOid = {0x06, 0x08, 0x2a, (byte)0x83, 0x1a, (byte)0x8c, (byte)0x9a, 0x44, 0x01, 0x04};
}
