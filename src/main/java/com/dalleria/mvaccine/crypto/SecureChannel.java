/*
 * Protects messages between this client and a peer. init runs once per process and stores static
 * state: the public key file bytes, a certificate taken from an envelope-protected file, and
 * sessionKey, the SHA-1 of the public key bytes. handshakeResponse parses the peer's handshake. If
 * the 20-byte hash it carries differs from sessionKey, it answers with a key-exchange message
 * holding the public key. Otherwise it recovers handshakeKey, and buildRequest derives the MAC
 * keys, IVs and AES keys and returns a MACed request. After that, encrypt and decrypt frame AES
 * records that carry sequence numbers and HMAC-SHA1 tags, and both need the nonce and keys that
 * buildRequest sets.
 */
package com.dalleria.mvaccine.crypto;

import java.io.IOException;

public final class SecureChannel {
    static final String emptyPrefix = "";
    static final String emptySuffix = "";
    /**
     * Read once when the class loads. The two-argument constructor appends it to its base path and
     * passes the same string as both file paths.
     */
    static final String systemProperty = System.getProperty(StringDecoder.decodeString(""));
    /**
     * These four fields are static and shared by every instance. Once init succeeds, later
     * instances reuse the first files and certificate even when given other paths.
     */
    public static boolean initialized = false;
    /**
     * Static nonce length used by buildRequest. setKeySize changes it for every instance.
     */
    public static int keySize = 20;
    private static byte[] publicKeyBytes = null;
    private static byte[] sessionKey = null;
    private static RsaKeyData certificate = null;
    byte[] nonce;
    byte[] sessionId;
    byte[] versionBytes;
    byte[] handshakeKey = null;
    byte[] sessionSecret = null;
    byte[] serverMacKey = null;
    byte[] macKey = null;
    byte[] decIv = null;
    byte[] encIv = null;
    byte[] decKey = null;
    byte[] encKey = null;
    int lastRecvSeq = 0;
    int sendSeq = 0;
    public Asn1Codec recvMacVerifier = new Asn1Codec();

    /**
     * Takes the peer's handshake message as key. Builds the body: 02 00, the session id with its
     * length, the nonce with its length, the three version bytes, 20 random bytes, and a 20-byte
     * MAC. Then it adds a 5-byte header.
     */
    public byte[] buildRequest(byte[] key) throws IOException, CryptoException {
        // With keySize 20 and the largest allowed session id of 32 bytes, the body is
        // 3+32+1+20+3+20+20 = 99 bytes.
        byte[] v2 = new byte[200];
        v2[0] = 0x02;
        v2[1] = 0x00;
        v2[2] = (byte) sessionId.length;
        System.arraycopy(sessionId, 0, v2, 3, sessionId.length);
        int sp = 3 + sessionId.length;
        KeystreamGenerator gen = new KeystreamGenerator();
        nonce = gen.generate(keySize);
        v2[sp] = (byte) keySize;
        sp += 1;
        System.arraycopy(nonce, 0, v2, sp, keySize);
        sp += keySize;
        System.arraycopy(versionBytes, 0, v2, sp, 3);
        sp += 3;
        byte[] v9 = gen.generate(20);
        System.arraycopy(v9, 0, v2, sp, 20);
        sp += 20;
        // Seed for key derivation: session id length, session id, nonce length, nonce, then the
        // same 20 random bytes sent in the body.
        byte[] v5 = new byte[1 + sessionId.length + 1 + nonce.length + 20];
        v5[0] = (byte) sessionId.length;
        System.arraycopy(sessionId, 0, v5, 1, sessionId.length);
        int sp2 = 1 + sessionId.length;
        v5[sp2++] = (byte) nonce.length;
        System.arraycopy(nonce, 0, v5, sp2, nonce.length);
        sp2 += nonce.length;
        System.arraycopy(v9, 0, v5, sp2, 20);
        // Expands HMAC(handshakeKey, seed) into 104 bytes, that is 2×20 MAC bytes plus 4×16 IV and
        // key bytes. hmacExpand rounds this up to 120, and the last 16 bytes go unused.
        byte[] v11 = hmacExpand(20 * 4 + 24, hmac(handshakeKey, v5), v5);
        serverMacKey = new byte[20];
        macKey = new byte[20];
        decIv = new byte[16];
        encIv = new byte[16];
        decKey = new byte[16];
        encKey = new byte[16];
        // Slices at offsets 0, 20, 40, 56, 72 and 88, in this order: serverMacKey, macKey, decIv,
        // encIv, decKey, encKey.
        System.arraycopy(v11, 0, serverMacKey, 0, 20);
        System.arraycopy(v11, 20, macKey, 0, 20);
        System.arraycopy(v11, 20 + 20, decIv, 0, 16);
        System.arraycopy(v11, 20 + 20 + 16, encIv, 0, 16);
        System.arraycopy(v11, 20 + 20 + 16 + 16, decKey, 0, 16);
        System.arraycopy(v11, 20 + 20 + 16 + 16 + 16, encKey, 0, 16);
        // New keys mean both sequence counters restart from zero.
        lastRecvSeq = 0;
        sendSeq = 0;
        // The transcript is the received message without its 5-byte header, followed by the body
        // built so far. Its SHA-1, MACed with macKey, becomes the request's trailing 20 bytes.
        byte[] value2 = new byte[key.length - 5 + sp];
        System.arraycopy(key, 5, value2, 0, key.length - 5);
        System.arraycopy(v2, 0, value2, key.length - 5, sp);
        byte[] sha1Val = sha1(value2);
        byte[] aHmac = hmac(macKey, sha1Val);
        System.arraycopy(aHmac, 0, v2, sp, 20);
        sp += 20;
        byte[] result = new byte[5 + sp];
        result[0] = 0x02;
        result[1] = 0x02;
        result[2] = 0x00;
        // Big-endian 16-bit body length, which counts the MAC.
        result[3] = (byte) ((sp >> 8) & 0xFF);
        result[4] = (byte) (sp & 0x00FF);
        System.arraycopy(v2, 0, result, 5, sp);
        return result;
    }

    public SecureChannel(String s, String s2, String s3) throws IOException, CryptoException {
        init(s, s2, s3);
    }

    public SecureChannel(String s, String s2) throws IOException, CryptoException {
        init(s + systemProperty + "", s + systemProperty + "", s2);
    }

    public byte[] encrypt(byte[] data) throws IOException, CryptoException {
        if (data == null || data.length == 0) {
            throw new CryptoException(XorDecoder.xorDecode(""));
        }
        // The data length must fit the two-byte length field written below.
        if (data.length >= 32768) {
            throw new CryptoException(StringDecoder.decodeString(""));
        }
        // The plaintext is a 4-byte sequence number, a 2-byte length, the data, and 1 to 16
        // padding bytes, rounded to a multiple of 16. For 5 data bytes: 11 + 5 = 16. For 10 data
        // bytes: 16 is already a multiple, so a full 16 pad bytes give 32.
        byte[] v3 = new byte[2 + 4 + data.length + (16 - (2 + 4 + data.length) % 16)];
        // Incremented before use, so the first record after buildRequest carries sequence 1.
        sendSeq++;
        v3[0] = (byte) ((sendSeq >> 24) & 0xFF);
        v3[1] = (byte) ((sendSeq >> 16) & 0xFF);
        v3[2] = (byte) ((sendSeq >> 8) & 0xFF);
        v3[3] = (byte) (sendSeq & 0x00FF);
        v3[4] = (byte) ((data.length >> 8) & 0xFF);
        v3[5] = (byte) (data.length & 0x00FF);
        System.arraycopy(data, 0, v3, 6, data.length);
        int i = 0;
        while (i < v3.length - (6 + data.length)) {
            // Every padding byte holds the padding count. decrypt reads the last one.
            v3[6 + data.length + i] = (byte) (v3.length - (6 + data.length));
            i++;
        }
        byte[] v4 = new AesCipher().encrypt(v3, encKey, encIv);
        // Record layout: 03 02 00, a 2-byte length, the nonce length, the nonce, a 2-byte
        // ciphertext length, the ciphertext, and a 20-byte tag.
        byte[] v5 = new byte[5 + 1 + nonce.length + 2 + v4.length + 20];
        v5[0] = 0x03;
        v5[1] = 0x02;
        v5[2] = 0x00;
        v5[5] = (byte) nonce.length;
        System.arraycopy(nonce, 0, v5, 6, nonce.length);
        int sp = 6 + nonce.length;
        v5[sp++] = (byte) ((v4.length >> 8) & 0xFF);
        v5[sp++] = (byte) (v4.length & 0x00FF);
        System.arraycopy(v4, 0, v5, sp, v4.length);
        sp += v4.length;
        // The tag covers everything from offset 5 through the ciphertext's end: the nonce length
        // byte, the nonce, the ciphertext length and the ciphertext.
        byte[] v6 = new byte[2 + 1 + v4.length + nonce.length];
        System.arraycopy(v5, 5, v6, 0, v6.length);
        byte[] aHmac = hmac(macKey, v6);
        System.arraycopy(aHmac, 0, v5, sp, 20);
        // The length field is written last because it counts the tag. It holds every byte after
        // the 5-byte header.
        int someSizeVal = sp + 20;
        v5[3] = (byte) (((someSizeVal - 5) >> 8) & 0xFF);
        v5[4] = (byte) ((someSizeVal - 5) & 0x00FF);
        return v5;
    }

    /**
     * Returns at once when already initialized. If the envelope cannot be opened with s3, it
     * throws and leaves initialized false, so a later call reads both files again.
     */
    public void init(String s, String s2, String s3) throws IOException, CryptoException {
        if (initialized) {
            return;
        }
        publicKeyBytes = FileUtils.readFile(s);
        byte[] v6 = FileUtils.readFile(s2);
        EnvelopeValidator cme = new EnvelopeValidator();
        byte[] v9 = cme.decryptString(v6, s3);
        if (v9 == null) {
            throw new CryptoException(XorDecoder.xorDecode(""));
        }
        setCertificate(v9);
        // The peer's handshake carries this 20-byte hash, and parseHandshake compares against it
        // to choose between key exchange and request.
        sessionKey = sha1(publicKeyBytes);
        initialized = true;
    }

    /**
     * Expected layout: 01 02, an unchecked byte, a 2-byte length, 02, an unchecked byte, session
     * id length, session id, a count of exactly 1, version 01 21 00, a 20-byte key hash, the key
     * block length and the key block. Returns 1, or -100 when the hash differs.
     */
    public int parseHandshake(byte[] hsm) throws IOException, CryptoException {
        if (hsm == null) {
            throw new CryptoException(XorDecoder.xorDecode(""));
        }
        if (hsm.length < 8) {
            throw new CryptoException(XorDecoder.xorDecode(""));
        }
        if (hsm[0] != 0x01) {
            throw new CryptoException(StringDecoder.decodeString("") + hsm[0]);
        }
        if (hsm[1] != 0x02) {
            throw new CryptoException(XorDecoder.xorDecode("") + hsm[1]);
        }
        // The length field is only checked to lie in 1..1024, not compared with the array's actual
        // size.
        int length = ((hsm[3] & 255) << 8) | (hsm[4] & 0x00FF);
        if (length <= 0 || length > 1024) {
            throw new CryptoException(StringDecoder.decodeString("") + length);
        }
        if (hsm[5] != 0x02) {
            throw new CryptoException(XorDecoder.xorDecode("") + hsm[5]);
        }
        int sp = 7;
        int sIdLength = hsm[sp++] & 0xFF;
        sessionId = new byte[sIdLength];
        if (sIdLength > 32) {
            throw new CryptoException(StringDecoder.decodeString("") + sIdLength);
        }
        // The extra 4 covers the count byte and the three version bytes that are read next.
        if (sp + sIdLength + 4 > hsm.length) {
            throw new CryptoException(StringDecoder.decodeString("") + sIdLength);
        }
        System.arraycopy(hsm, sp, sessionId, 0, sIdLength);
        sp += sIdLength;
        int vCount = hsm[sp++] & 0xFF;
        if (vCount != 1) {
            throw new CryptoException(XorDecoder.xorDecode("") + vCount);
        }
        if (hsm[sp] != 0x01 || hsm[sp + 1] != 0x21 || hsm[sp + 2] != 0x00) {
            throw new CryptoException(StringDecoder.decodeString(""));
        }
        versionBytes = new byte[3];
        versionBytes[0] = hsm[sp++];
        versionBytes[1] = hsm[sp++];
        versionBytes[2] = hsm[sp++];
        if (sp + 20 > hsm.length) {
            throw new CryptoException(StringDecoder.decodeString(""));
        }
        // On this early return, sessionId and versionBytes are already set, and buildKeyExchange
        // uses sessionId. handshakeKey keeps whatever an earlier call left in it.
        if (recvMacVerifier.compareRegion(sessionKey, 0, hsm, sp, 20) != 0) {
            // Session key hash differs; the caller answers with a key exchange
            return -100;
        }
        sp += 20;
        if (sp >= hsm.length) {
            throw new CryptoException(StringDecoder.decodeString(""));
        }
        // The key block may be shorter than the bytes that remain. Any trailing bytes are ignored.
        int kbLen = hsm[sp++] & 0xFF;
        if (kbLen > hsm.length - sp) {
            throw new CryptoException(StringDecoder.decodeString("") + kbLen);
        }
        byte[] arrayOfBytes3 = new byte[kbLen];
        System.arraycopy(hsm, sp, arrayOfBytes3, 0, kbLen);
        IntArrays processor = new IntArrays();
        handshakeKey = processor.recover(certificate, arrayOfBytes3);
        return 1;
    }

    public void setCertificate(byte[] s2) throws CryptoException {
        certificate = new RsaKeyData(s2);
    }

    public byte[] sha1(byte[] data) {
        Sha1Digest msg = new Sha1Digest();
        byte[] digest = new byte[20];
        msg.update(data, 0, data.length);
        msg.finish(digest, 0);
        return digest;
    }

    /**
     * Encrypts handshakeKey under the key parsed from publicKeyBytes. It then overwrites every
     * handshakeKey byte with 0x01, so the recovered value is gone after this call.
     */
    public byte[] buildKeyBlock() throws CryptoException {
        MessageText msg = new MessageText(publicKeyBytes);
        BigKeyParser key = msg.getKeyParser();
        IntArrays processor = new IntArrays();
        byte[] keyBlock = processor.encrypt(key, handshakeKey);
        for (int i = 0; i < handshakeKey.length; i++) {
            handshakeKey[i] = 0x01;
        }
        return keyBlock;
    }

    /**
     * Layout: 0A 02 00, a 2-byte length, session id length, session id, 01, a 2-byte key length
     * and the public key bytes. With a 16-byte id and a 162-byte key, sp = 6+16+3+162 = 187 and
     * the length field holds 182.
     */
    private byte[] buildKeyExchange() {
        byte[] kxm = new byte[6 + sessionId.length + 1 + 2 + publicKeyBytes.length];
        kxm[5] = (byte) sessionId.length;
        System.arraycopy(sessionId, 0, kxm, 6, sessionId.length);
        int sp = 6 + sessionId.length;
        kxm[sp++] = 0x01;
        kxm[sp++] = (byte) ((publicKeyBytes.length >> 8) & 0xFF);
        kxm[sp++] = (byte) (publicKeyBytes.length & 0x00FF);
        System.arraycopy(publicKeyBytes, 0, kxm, sp, publicKeyBytes.length);
        sp += publicKeyBytes.length;
        kxm[0] = 0x0A;
        kxm[1] = 0x02;
        kxm[2] = 0x00;
        kxm[3] = (byte) (((sp - 5) >>> 8) & 0xFF);
        kxm[4] = (byte) ((sp - 5) & 0xFF);
        return kxm;
    }

    /**
     * Let A1 = HMAC(seed, input). Each 20-byte output block is HMAC(seed, A || input), and the
     * next A is HMAC(seed, A). The output is rounded up to a multiple of 20: a size of 104 gives
     * 104 % 20 = 4, so keyCursor = 16 and 120 bytes are made in six rounds. A size of 40 needs no
     * rounding.
     */
    public byte[] hmacExpand(int size, byte[] seed, byte[] input) {
        byte[] firstBlock = hmac(seed, input);
        int blockSize = 20;
        int keyCursor = size % blockSize;
        keyCursor = blockSize - keyCursor;
        if (keyCursor == blockSize) {
            keyCursor = 0;
        }
        byte[] keyBlock = new byte[size + keyCursor];
        byte[] tempBlock = new byte[blockSize + input.length];
        int blockCursor = 0;
        do {
            System.arraycopy(firstBlock, 0, tempBlock, 0, blockSize);
            System.arraycopy(input, 0, tempBlock, blockSize, input.length);
            byte[] hmac = hmac(seed, tempBlock);
            System.arraycopy(hmac, 0, keyBlock, blockCursor, blockSize);
            blockCursor += blockSize;

            if (keyBlock.length <= blockCursor)
                break;

            firstBlock = hmac(seed, firstBlock);

        } while (true);
        return keyBlock;
    }

    public String processHandshake(String s) throws IOException, CryptoException {
        return new String(Base64Codec.encode(handshakeResponse(Base64Codec.decode(s))));
    }

    public byte[] handshakeResponse(byte[] s) throws IOException, CryptoException {
        // parseHandshake throws on any malformed input, so only 1 or -100 come back here.
        int result = parseHandshake(s);
        if (result == -100) {
            return buildKeyExchange();
        } else
            return buildRequest(s);
    }

    public byte[] hmac(byte[] key, byte[] data) {
        Hmac mac = new Hmac(key);
        mac.update(data);
        return mac.digest();
    }

    public String encryptToString(byte[] data) throws IOException, CryptoException {
        return new String(Base64Codec.encode(encrypt(data)));
    }

    public byte[] decrypt(byte[] data) throws IOException, CryptoException {
        if (data == null || data.length == 0) {
            throw new CryptoException(StringDecoder.decodeString(""));
        }
        if (data.length < 6) {
            throw new CryptoException(XorDecoder.xorDecode(""));
        }
        if (data[0] != 0x03) {
            throw new CryptoException(XorDecoder.xorDecode(""));
        }
        if (data[1] != 0x02) {
            throw new CryptoException(StringDecoder.decodeString(""));
        }
        // The length field must count exactly the bytes after the 5-byte header.
        int length = ((data[3] & 0xFF) << 8) | (data[4] & 0x00FF);
        if (length + 5 != data.length) {
            throw new CryptoException(XorDecoder.xorDecode(""));
        }
        // The nonce must match the one buildRequest sent, byte for byte. Calling this before
        // buildRequest fails because nonce is still null.
        int nonceLength = data[5];
        if (nonceLength != nonce.length) {
            throw new CryptoException(StringDecoder.decodeString(""));
        }
        // Smallest body: the nonce length byte, the nonce, two ciphertext length bytes and the
        // 20-byte tag.
        if (length < 1 + nonceLength + 2 + 20) {
            throw new CryptoException(XorDecoder.xorDecode(""));
        }
        for (int i = 0; i < nonceLength; i++) {
            if (data[6 + i] != nonce[i]) {
                throw new CryptoException(XorDecoder.xorDecode(""));
            }
        }
        int sp = 6 + nonceLength;
        // The tag is checked with serverMacKey over the whole body except the tag, before anything
        // is decrypted. This mirrors encrypt, which uses macKey.
        byte[] hmacData = new byte[length - 20];
        System.arraycopy(data, 5, hmacData, 0, hmacData.length);
        int aLength = 5 + hmacData.length;
        byte[] hmac = hmac(serverMacKey, hmacData);
        for (int i = 0; i < hmac.length; ++i) {
            if (hmac[i] != data[aLength + i]) {
                throw new CryptoException(StringDecoder.decodeString(""));
            }
        }

        int elemLength = ((data[sp++] & 0xFF) << 8) | (data[sp++] & 0xFF);
        // The bound keeps the ciphertext from running into the tag bytes.
        if (elemLength > aLength - sp) {
            throw new CryptoException(XorDecoder.xorDecode(""));
        }
        byte[] encData = new byte[elemLength];
        System.arraycopy(data, sp, encData, 0, encData.length);
        AesCipher aesCipher = new AesCipher();
        byte[] decData = aesCipher.decrypt(encData, decKey, decIv);
        if (decData == null || decData.length < 6) {
            throw new CryptoException(XorDecoder.xorDecode(""));
        }

        // Only values above 16 are rejected. The payload is then cut by the inner length field,
        // not by this count.
        int padding = decData[decData.length - 1];
        if (padding > 16) {
            throw new CryptoException(XorDecoder.xorDecode("") + decData[decData.length - 1]);
        }
        int sequence = 0;
        int sp2 = 0;
        for (int i = 0; i < 4; i++) {
            sequence = (sequence << 8) | (decData[sp2++] & 0xFF);
        }

        // Sequence numbers must strictly increase, so replayed or reordered records are rejected.
        // lastRecvSeq moves forward only after the check passes.
        if (sequence <= lastRecvSeq) {
            throw new CryptoException(StringDecoder.decodeString(""));
        }
        lastRecvSeq = sequence;
        length = ((decData[sp2++] & 0xFF) << 8) | (decData[sp2++] & 0xFF);
        // The inner length must fit in the decrypted bytes that remain. Padding past it is
        // dropped.
        if (length > decData.length - sp2) {
            throw new CryptoException(XorDecoder.xorDecode(""));
        }
        byte[] result = new byte[length];
        System.arraycopy(decData, sp2, result, 0, length);
        return result;
    }

    public int getKeySize() {
        return keySize;
    }

    public byte[] decryptString(String s) throws IOException, CryptoException {
        return decrypt(Base64Codec.decode(s));
    }

    /**
     * Writes the static field, so the change affects every instance's next buildRequest.
     */
    public void setKeySize(int keySize) {
        SecureChannel.keySize = keySize;
    }
}
