/*
 * Packs a fresh random session key, an IV, a 20-byte token and the data into one packet, then
 * encrypts it under the public key and Base64-encodes it. decrypt relies on the session key and IV
 * stored by the latest encrypt call on the same instance, so encrypt must run first.
 */
package com.dalleria.mvaccine.crypto;

import java.io.IOException;

public final class HybridCipher {
    public byte[] token;
    public byte[] publicKey = null;
    private byte[] sessionKey = null;
    private byte[] iv = null;

    public byte[] decrypt(byte[] data) throws CryptoException {
        byte[] decoded = Base64Codec.decode(data);
        byte[] plain = new AesCipher().decrypt(decoded, iv, sessionKey);
        // Last byte holds the padding length
        int padding = plain[plain.length - 1] & 0xFF;
        // Padding larger than one 16-byte block is rejected.
        if (padding > 16) {
            throw new CryptoException(TextCodec.decodeText(""));
        }
        byte[] result = new byte[plain.length - padding];
        System.arraycopy(plain, 0, result, 0, plain.length - padding);
        return result;
    }

    public String encrypt(byte[] data, byte[] presetToken) throws IOException, CryptoException {
        if (data == null) {
            throw new CryptoException(BigKeyParser.decodeText(""));
        }
        // A supplied token must fill exactly the 20-byte token slot of the packet.
        if (presetToken != null && presetToken.length != 20) {
            throw new CryptoException(TextCodec.decodeText(""));
        }
        KeystreamGenerator random = new KeystreamGenerator();
        sessionKey = random.generate(16);
        iv = random.generate(16);
        if (presetToken == null) {
            token = random.generate(20);
        } else {
            // The token is copied, so later changes to the caller's array leave it untouched.
            token = new byte[presetToken.length];
            System.arraycopy(presetToken, 0, token, 0, presetToken.length);
        }
        // Layout: token (20) | iv (16) | session key (16) | data
        byte[] packet = new byte[data.length + 52];
        System.arraycopy(token, 0, packet, 0, 20);
        System.arraycopy(iv, 0, packet, 20, 16);
        System.arraycopy(sessionKey, 0, packet, 36, 16);
        System.arraycopy(data, 0, packet, 52, data.length);
        // The key bytes are parsed into modulus and exponent for the public-key step; a 10-byte
        // input gives a 62-byte packet.
        return new String(Base64Codec.encode(new IntArrays().encrypt(new BigKeyParser(publicKey), packet)));
    }

    public HybridCipher(String key) throws IOException {
        publicKey = Base64Codec.decode(key);
    }

    public HybridCipher(byte[] publicKey) throws IOException {
        this.publicKey = publicKey;
    }

    public String encrypt(byte[] data) throws IOException, CryptoException {
        return encrypt(data, null);
    }
}
