/*
 * Holds a ciphertext with the AES key and IV strings it is encrypted under, and converts between
 * it and text through AesCipher. setText encrypts into cipherText and getText decrypts it back,
 * both reading key and iv as set beforehand. Failures are printed, and getText turns them into an
 * empty string. A static helper also unmasks strings with an alternating XOR.
 */
package com.dalleria.mvaccine.crypto;

import java.io.UnsupportedEncodingException;

public final class CipherWrapper {
    byte[] cipherText;
    byte[] plainText;
    String key = "";
    String iv = "";

    /**
     * Decrypts cipherText with the key and IV bytes, then decodes the plaintext using the charset
     * name from BigKeyParser. A CryptoException or an unknown charset yields an empty string
     * instead of a throw, so callers cannot tell failure from empty text.
     */
    public String getText() {
        AesCipher aes = new AesCipher();

        try {
            this.plainText = aes.decrypt(this.cipherText, this.key.getBytes(), this.iv.getBytes());
        } catch (CryptoException e) {
            e.printStackTrace();
            return "";
        }

        try {
            return new String(this.plainText, BigKeyParser.decodeText(""));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Encrypts the platform-default bytes of value into cipherText and keeps the decrypted round
     * trip in plainText. On a CryptoException both fields keep their earlier values.
     */
    public void setText(String value) {
        byte[] plain = value.getBytes();
        AesCipher aes = new AesCipher();

        try {
            this.cipherText = aes.encrypt(plain, this.key.getBytes(), this.iv.getBytes());
            aes.encrypt(plain, this.key.getBytes(), this.iv.getBytes());
            this.plainText = aes.decrypt(this.cipherText, this.key.getBytes(), this.iv.getBytes());
        } catch (CryptoException e) {
            e.printStackTrace();
        }
    }

    // XORs characters alternately with 0x48 and 0x4D, starting from the last one
    public static String xorDecode(String cipherText) {
        char[] masked = cipherText.toCharArray();

        // Traced for length 5: index 4 is XORed with 0x48 and 3 with 0x4D, then 2 with 0x48 and 1
        // with 0x4D, and finally 0 with 0x48, where the prev check skips index -1.
        for (int i = masked.length - 1; i >= 0; i -= 2) {
            masked[i] = (char) (cipherText.charAt(i) ^ 0x48);

            int prev = i - 1;
            if (prev >= 0) {
                masked[prev] = (char) (cipherText.charAt(prev) ^ 0x4D);
            }
        }

        return new String(masked);
    }
}
