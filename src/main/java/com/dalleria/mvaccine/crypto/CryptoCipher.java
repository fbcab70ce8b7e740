/*
 * Encrypts and decrypts byte arrays by deriving a 16-byte data key from a secret and a nonce,
 * padding to 16-byte blocks and passing the result to AesCipher with the shared field key as the
 * IV argument. Two derivation routes exist: deriveKey hashes password plus nonce repeatedly with
 * SHA-1 and also overwrites key according to mode, while pbkdf2 builds the key from HMAC blocks
 * and leaves key as it is. Callers on the pbkdf2 routes therefore get whatever key holds at the
 * time, set by the byte[] constructor or an earlier deriveKey call. Decryption accepts a result
 * only if its padding checks out and its first byte is 48.
 */
package com.dalleria.mvaccine.crypto;

public final class CryptoCipher {

    public static final int RESERVED_3 = 3;
    public static final int RESERVED_12 = 12;
    public static final int RESERVED_13 = 13;
    /**
     * Only these two modes pass deriveKey; any other value stored by setMode makes it throw
     * CryptoException.
     */
    public static final int MODE_DEFAULT = 4;
    public static final int MODE_EXTENDED = 15;
    public byte[] key;
    /**
     * Left at MODE_EXTENDED by the no-argument constructor, which also leaves key null; the byte[]
     * constructor switches to MODE_DEFAULT.
     */
    public int mode = MODE_EXTENDED;

    public CryptoCipher() {
    }

    /**
     * Copies only the first 16 bytes of keyMaterial; a shorter array makes System.arraycopy throw
     * IndexOutOfBoundsException.
     */
    public CryptoCipher(byte[] keyMaterial) {
        mode = MODE_DEFAULT;
        key = new byte[16];
        System.arraycopy(keyMaterial, 0, key, 0, key.length);
    }

    public void setMode(int newMode) {
        mode = newMode;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Uses the pbkdf2 route with 1024 iterations, so key is read as it stands, whereas
     * encryptDefault below goes through deriveKey and replaces key first.
     */
    public byte[] encrypt(byte[] plaintext, byte[] secret, byte[] nonce) throws CryptoException {
        int defaultIterations = 1024;
        return encryptWithRounds(plaintext, secret, nonce, defaultIterations);
    }

    public byte[] encryptDefault(byte[] plaintext, byte[] secret, byte[] nonce) throws CryptoException {
        int defaultIterations = 1024;
        return encryptAndWipe(plaintext, secret, nonce, defaultIterations);
    }

    public byte[] deriveKey(byte[] password, byte[] nonce, int kdfIterations, int outputLength) throws CryptoException {
        DebugLog.logDebug(RecordCodec.decodeString(""));
        DebugLog.logBytes(RecordCodec.decodeString(""), nonce);
        DebugLog.logDebug(new StringBuilder().insert(0, BigKeyParser.decodeText("")).append(kdfIterations).toString());
        // The limit of 20 matches the 20-byte SHA-1 output that derivedKey is cut from; it applies
        // only to the two accepted modes, so an unknown mode falls through to the next check
        // instead.
        if (outputLength > 20 && mode == MODE_DEFAULT || outputLength > 20 && mode == MODE_EXTENDED) {
            throw new CryptoException(RecordCodec.decodeString(""));
        }
        if (!(mode == MODE_DEFAULT || mode == MODE_EXTENDED)) {
            throw new CryptoException(BigKeyParser.decodeText(""));
        }
        byte[] ikm = new byte[password.length + nonce.length];
        System.arraycopy(password, 0, ikm, 0, password.length);
        System.arraycopy(nonce, 0, ikm, password.length, nonce.length);
        Sha1Digest sha1 = new Sha1Digest();
        byte[] okm = sha1.digest(ikm);
        // kdfIterations counts total digests: 1024 means the first digest plus 1023 rehashes, and
        // 0 or 1 both yield a single digest.
        int iteration = 1;
        while (iteration < kdfIterations) {
            okm = sha1.digest(okm);
            ++iteration;
        }
        byte[] derivedKey = new byte[outputLength];
        System.arraycopy(okm, 0, derivedKey, 0, outputLength);
        // Besides returning derivedKey, this replaces the shared key field, which the callers then
        // use as the IV.
        if (mode == MODE_DEFAULT) {
            key = new byte[16];
            System.arraycopy(RecordCodec.decodeString("").getBytes(), 0, key, 0, 16);
        } else if (mode == MODE_EXTENDED) {
            // Bytes 16 to 19 of the final digest, the four not copied into a 16-byte derivedKey,
            // are hashed again and the first 16 bytes of that digest become key.
            byte[] keySeed = new byte[4];
            System.arraycopy(okm, 16, keySeed, 0, 4);
            byte[] digestKey = sha1.digest(keySeed);
            key = new byte[16];
            System.arraycopy(digestKey, 0, key, 0, 16);
        } else {
            throw new CryptoException(BigKeyParser.decodeText(""));
        }
        DebugLog.logDebug(RecordCodec.decodeString(""));
        return derivedKey;
    }

    public byte[] encryptAndWipe(byte[] plaintext, byte[] password, byte[] nonce, int kdfIterations) throws CryptoException {
        byte derivedKeyIvLength = 16;
        byte[] dek = deriveKey(password, nonce, kdfIterations, derivedKeyIvLength);
        // iv is the same array as key, not a copy, so it holds the value deriveKey just stored.
        byte[] iv = key;
        int paddedLength = 16;
        // Padding always adds 1 to 16 bytes, each equal to the count: a 20-byte input gets 12
        // bytes of value 12, and a 32-byte input gets a full block of 16s.
        int paddingSize = paddedLength - plaintext.length % paddedLength;
        byte[] paddedPlaintext = new byte[plaintext.length + paddingSize];
        System.arraycopy(plaintext, 0, paddedPlaintext, 0, plaintext.length);
        int padChar = 0;
        while (padChar < paddingSize) {
            paddedPlaintext[plaintext.length + padChar] = (byte) paddingSize;
            ++padChar;
        }
        AesCipher aes = new AesCipher();
        byte[] ciphertext = aes.encrypt(paddedPlaintext, iv, dek);
        DebugLog.logBytes(RecordCodec.decodeString(""), iv);
        DebugLog.logBytes(BigKeyParser.decodeText(""), nonce);
        DebugLog.logDebug(new StringBuilder().insert(0, RecordCodec.decodeString("")).append(kdfIterations).toString());
        // The wipe writes zeros into dek, into iv and therefore into this instance's key, and into
        // the caller's nonce array, so all three read as zeros after the call returns.
        int zeroed = 0;
        byte[] zeroData = dek;
        int zeroDataLen = dek.length;
        for (int nZero = 0; nZero < zeroDataLen; ++nZero) {
            zeroData[nZero] = (byte)zeroed;
        }
        zeroData = iv;
        zeroDataLen = iv.length;
        for (int nZero = 0; nZero < zeroDataLen; ++nZero) {
            zeroData[nZero] = (byte)zeroed;
        }
        zeroData = nonce;
        zeroDataLen = nonce.length;
        for (int nZero = 0; nZero < zeroDataLen; ++nZero) {
            zeroData[nZero] = (byte)zeroed;
        }
        DebugLog.logBytes(BigKeyParser.decodeText(""), dek);
        DebugLog.logBytes(RecordCodec.decodeString(""), iv);
        DebugLog.logBytes(BigKeyParser.decodeText(""), nonce);
        DebugLog.logDebug(new StringBuilder().insert(zeroed, RecordCodec.decodeString("")).append(zeroed).toString());
        return ciphertext;
    }

    /**
     * Fills keyLength bytes from blocks of hLen bytes: block i, numbered from 1 and written
     * big-endian into countBytes, starts as HMAC(password, salt then i), and each later round
     * hashes the previous output and XORs it into the block. For keyLength 16 one block is made
     * and cut to 16 bytes; 45 takes blocks of 20, 20 and 5.
     */
    public byte[] pbkdf2(byte[] password, byte[] salt, int iterations, int keyLength) throws CryptoException {
        int hLen = 20;
        byte[] derivedKey = new byte[keyLength];
        byte[] countBytes = new byte[4];
        byte[] blockBuffer = new byte[hLen];
        int blockIndex = 1;
        int offset = 0;
        int remainingLength = keyLength;
        while (remainingLength > 0) {
            countBytes[0] = (byte)(blockIndex >>> 24);
            countBytes[1] = (byte)(blockIndex >>> 16);
            countBytes[2] = (byte)(blockIndex >>> 8);
            countBytes[3] = (byte)blockIndex;
            blockIndex++;
            Hmac hmac = new Hmac(password);
            hmac.update(salt);
            hmac.update(countBytes);
            byte[] uPrev = hmac.digest();
            System.arraycopy(uPrev, 0, blockBuffer, 0, hLen);
            // With iterations of 1 or less this loop is skipped and the block is just the first
            // HMAC output.
            for (int iteration = 2; iteration <= iterations; ++iteration) {
                Hmac hmac2 = new Hmac(password);
                hmac2.update(uPrev);
                byte[] uCurr = hmac2.digest();
                System.arraycopy(uCurr, 0, uPrev, 0, hLen);
                for (int b = 0; b < hLen; ++b) {
                    blockBuffer[b] ^= uPrev[b];
                }
            }
            // Only the last block can be partial; the continue ends the loop because
            // remainingLength is now zero.
            if (remainingLength < hLen) {
                System.arraycopy(blockBuffer, 0, derivedKey, offset, remainingLength);
                offset += remainingLength;
                remainingLength = 0;
                continue;
            }
            System.arraycopy(blockBuffer, 0, derivedKey, offset, hLen);
            remainingLength -= hLen;
            offset += hLen;
        }
        return derivedKey;
    }

    public byte[] encryptWithRounds(byte[] plaintext, byte[] secret, byte[] nonce, int kdfIterations) throws CryptoException {
        int derivedKeyLength = 16;
        byte[] dek = pbkdf2(secret, nonce, kdfIterations, derivedKeyLength);
        byte[] iv = key;
        int paddingSize = 16 - plaintext.length % 16;
        byte[] paddedPlaintext = new byte[plaintext.length + paddingSize];
        System.arraycopy(plaintext, 0, paddedPlaintext, 0, plaintext.length);
        int padChar = 0;
        while (padChar < paddingSize) {
            paddedPlaintext[plaintext.length + padChar] = (byte) paddingSize;
            ++padChar;
        }
        return new AesCipher().encrypt(paddedPlaintext, iv, dek);
    }

    public byte[] decryptWithRounds(byte[] ciphertext, byte[] secret, byte[] nonce, int kdfIterations) throws CryptoException {
        int derivedKeyLength = 16;
        DebugLog.logBytes(BigKeyParser.decodeText(""), ciphertext);
        DebugLog.logBytes(BigKeyParser.decodeText(""), nonce);
        DebugLog.logDebug(new StringBuilder().insert(0, RecordCodec.decodeString("")).append(kdfIterations).toString());
        byte[] dek = pbkdf2(secret, nonce, kdfIterations, derivedKeyLength);
        byte[] iv = key;
        byte[] plaintext = new AesCipher().decrypt(ciphertext, iv, dek);
        // The last byte gives the pad count; a value of 0 passes the check below and strips
        // nothing.
        int paddingBytes = plaintext[plaintext.length - 1] & 0xFF;
        // Besides the pad bytes, the first plaintext byte must be 48; on any mismatch the method
        // logs and returns null rather than throwing.
        boolean valid = plaintext[0] == 48;
        for (int i = 0; i < paddingBytes; ++i) {
            if (plaintext[plaintext.length - 1 - i] != (byte) paddingBytes) {
                valid = false;
            }
        }
        if (!valid) {
            DebugLog.logInfo(BigKeyParser.decodeText(""), RecordCodec.decodeString(""));
            return null;
        }
        byte[] stripped = new byte[plaintext.length - paddingBytes];
        System.arraycopy(plaintext, 0, stripped, 0, stripped.length);
        return stripped;
    }

    /**
     * Same checks as decryptWithRounds without logging, but the key comes from deriveKey, so key
     * is replaced before it is read as the IV.
     */
    public byte[] tryDecryptWithRounds(byte[] ciphertext, byte[] secret, byte[] nonce, int kdfIterations) throws CryptoException {
        int derivedKeyLength = 16;
        byte[] dek = deriveKey(secret, nonce, kdfIterations, derivedKeyLength);
        byte[] iv = key;
        byte[] plaintext = new AesCipher().decrypt(ciphertext, iv, dek);
        int paddingBytes = plaintext[plaintext.length - 1] & 0xFF;
        boolean valid = plaintext[0] == 48;
        for (int i = 0; i < paddingBytes; ++i) {
            if (plaintext[plaintext.length - 1 - i] != (byte) paddingBytes) {
                valid = false;
            }
        }
        if (!valid) {
            return null;
        }
        byte[] stripped = new byte[plaintext.length - paddingBytes];
        System.arraycopy(plaintext, 0, stripped, 0, stripped.length);
        return stripped;
    }

}
