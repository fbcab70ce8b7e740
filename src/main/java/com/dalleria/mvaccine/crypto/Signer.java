/*
 * Signs data through KSNative with key bytes recovered from an encoded envelope. The password plus
 * a RecordCodec suffix is passed with the blob to EnvelopeCodec, and the signature field of the
 * result supplies the key. The native routine writes into a 512-byte buffer, the boolean picks the
 * WithHash variant, and length sets how many leading bytes are returned.
 */
package com.dalleria.mvaccine.crypto;

public final class Signer {
    public static byte[] sign(byte[] data, String password, byte[] encoded, int length, boolean useHash) throws Exception {
        byte[] passphrase = FileUtils.toBytes(new StringBuilder().insert(0, password).append(RecordCodec.decodeString("")).toString());
        byte[] key = new EnvelopeCodec().parseBlob(passphrase, encoded).getSignature();
        byte[] signature = new byte[512];
        int result = useHash
                ? KSNative.nativePkcs1SignWithHash(signature, data, data.length, key, key.length, length)
                : KSNative.nativePkcs1Sign(signature, data, data.length, key, key.length, length);

        // A negative native result becomes an exception whose message ends with that code. length
        // must not exceed 512, or the copy below throws.
        if (result < 0) {
            throw new Exception(new StringBuilder().insert(0, Asn1Codec.xorDecode("")).append(result).toString());
        }

        DebugLog.logDebug(RecordCodec.decodeString(""));

        byte[] out = new byte[length];
        System.arraycopy(signature, 0, out, 0, length);
        return out;
    }

    /**
     * Same steps as sign but through the Other native routines, and without the debug log line.
     */
    public static byte[] signOther(byte[] data, String password, byte[] encoded, int length, boolean useHash) throws Exception {
        byte[] passphrase = FileUtils.toBytes(new StringBuilder().insert(0, password).append(RecordCodec.decodeString("")).toString());
        byte[] key = new EnvelopeCodec().parseBlob(passphrase, encoded).getSignature();
        byte[] signature = new byte[512];
        int result = useHash
                ? KSNative.nativePkcs1SignOtherWithHash(signature, data, data.length, key, key.length, length)
                : KSNative.nativePkcs1SignOther(signature, data, data.length, key, key.length, length);

        if (result < 0) {
            throw new Exception(new StringBuilder().insert(0, Asn1Codec.xorDecode("")).append(result).toString());
        }

        byte[] out = new byte[length];
        System.arraycopy(signature, 0, out, 0, length);
        return out;
    }

    /**
     * Returns the output of sign as Base64 text decoded with the platform default charset.
     */
    public static String signToString(byte[] data, String password, byte[] encoded, int length, boolean useHash) throws Exception {
        return new String(Base64Codec.encode(sign(data, password, encoded, length, useHash)));
    }
}
