/*
 * Runs a small record protocol over a handshake and then encrypted, MAC-protected records, with
 * all session state held in this object's fields. buildClientHello sends a type-1 hello and keeps
 * its body in lastKeyBlock. parseHandshake handles the server's reply. A type-10 record stores a
 * packet in rawPacket, so the next hello carries key material encrypted under it. A type-2 record
 * derives the session keys from keyIv and checks the server's MAC over the hello plus the reply.
 * encryptRecord and decryptRecord need that type-2 step first, since it sets serverKey and the
 * keys.
 */
package com.dalleria.mvaccine.crypto;

import java.io.IOException;
import java.security.MessageDigest;

public final class RecordCodec {
    /**
     * Set by the byte[] constructor or by a type-10 record; when non-null, buildClientHello parses
     * a key from it and encrypts a fresh keyIv under that key.
     */
    byte[] rawPacket = null;
    byte[] rawHash = null;
    /**
     * Random 48 bytes made in buildClientHello; parseHandshake uses them as the HMAC key that
     * seeds the session key material.
     */
    byte[] keyIv = null;
    /**
     * Hello body without its 5-byte header; it is prepended to the server reply when the handshake
     * MAC is checked.
     */
    byte[] lastKeyBlock = null;
    /**
     * The six key fields are slices of the 104 expanded bytes at offsets 0, 20, 40, 56, 72 and 88,
     * with sizes 20, 20, 16, 16, 16 and 16.
     */
    byte[] macKey = null;
    byte[] sendKey = null;
    byte[] cipherKey = null;
    byte[] sendIv = null;
    byte[] recvKey = null;
    byte[] recvIv = null;
    /**
     * Pre-incremented per outgoing record, so the first record after a handshake carries 1.
     */
    int sendCounter = 0;
    int recvCounter = 0;
    /**
     * Read from the type-2 reply, written into every outgoing record and required byte for byte in
     * every incoming one.
     */
    byte[] serverKey;

    // Returns 1 after a completed handshake, -100 when the server sent its certificate.
    public int parseHandshake(byte[] b) throws IOException, CryptoException {
        byte recordType = b[0];
        if (b[1] != 2) {
            throw new CryptoException(SignedMessage.xorDecode(""));
        }
        // The big-endian body length in bytes 3-4 plus the 5-byte header may not exceed the array;
        // a longer array passes this check.
        if ((((b[3] & 0xFF) << 8) | (b[4] & 0xFF)) + 5 > b.length) {
            throw new CryptoException(SignedMessage.xorDecode(""));
        }
        switch (recordType) {
            case 2:
                if (b[5] != 2) {
                    throw new CryptoException(new StringBuilder().insert(0, SignedMessage.xorDecode("")).append((int) b[5]).toString());
                }
                // b[7] is the length of the server random starting at 8. With b[7]=20, pos=21 and
                // pos2=28, so the key length byte is b[28] and the key starts at 29.
                int pos = (b[7] & 0xFF) + 1;
                int pos2 = pos + 6 + 1;
                serverKey = new byte[b[pos2] & 0xFF];
                System.arraycopy(b, pos2 + 1, serverKey, 0, b[pos2] & 0xFF);
                // pos3 counts bytes from offset 7 through the end of the key, and pos4 is the
                // offset just past the key. With a 16-byte key, pos3=38 and pos4=45.
                int pos3 = pos + serverKey.length + 1;
                int pos4 = pos2 + serverKey.length + 1;
                // These three bytes must match the ones buildClientHello writes at offsets 29-31.
                if (b[pos4] != 1 || b[pos4 + 1] != 33 || b[pos4 + 2] != 0) {
                    throw new CryptoException(SignedMessage.xorDecode(""));
                }
                int pos5 = pos4 + 3;
                // The key-derivation input is bytes 7..7+pos3 followed by the 20 bytes at pos5. In
                // the example that is 38+20=58 bytes, with the MAC at pos6=68.
                byte[] signature = new byte[pos3 + 20];
                System.arraycopy(b, 7, signature, 0, pos3);
                int pos6 = pos5 + 20;
                System.arraycopy(b, pos5, signature, pos3, 20);
                byte[] signPayload = new byte[(lastKeyBlock.length + pos6) - 5];
                System.arraycopy(lastKeyBlock, 0, signPayload, 0, lastKeyBlock.length);
                // Copies everything after the header except the last 20 bytes. This only fits the
                // buffer when the MAC ends the array, i.e. b.length == pos6+20; otherwise
                // arraycopy throws.
                System.arraycopy(b, 5, signPayload, lastKeyBlock.length, b.length - 20 - 5);
                byte[] signHash = sha1(signPayload);
                byte[] receivedMac = new byte[20];
                System.arraycopy(b, pos6, receivedMac, 0, 20);
                byte[] macHash = hmac(keyIv, signature);
                // Asking for 104 bytes yields a 120-byte array; only the first 104 are sliced
                // below.
                byte[] expanded = hmacExpand(104, macHash, signature);
                macKey = new byte[20];
                sendKey = new byte[20];
                cipherKey = new byte[16];
                sendIv = new byte[16];
                recvKey = new byte[16];
                recvIv = new byte[16];
                System.arraycopy(expanded, 0, macKey, 0, 20);
                System.arraycopy(expanded, 20, sendKey, 0, 20);
                System.arraycopy(expanded, 40, cipherKey, 0, 16);
                System.arraycopy(expanded, 56, sendIv, 0, 16);
                System.arraycopy(expanded, 72, recvKey, 0, 16);
                System.arraycopy(expanded, 88, recvIv, 0, 16);
                // A new session restarts both sequence counters.
                sendCounter = 0;
                recvCounter = 0;
                byte[] expectedMac = hmac(sendKey, signHash);
                // The server's MAC is HMAC under sendKey of the SHA-1 of hello body plus reply,
                // compared with MessageDigest.isEqual.
                if (!MessageDigest.isEqual(receivedMac, expectedMac)) {
                    throw new CryptoException(SignedMessage.xorDecode(""));
                }
                return 1;
            case 10:
                // b[5] is the length of a field skipped here. With b[5]=4, the type byte sits at
                // 10, the length at 11-12 and the packet from 13.
                int pos7 = 6 + b[5];
                byte rt = b[pos7];
                int length = pos7 + 1;
                if (rt != 1) {
                    throw new CryptoException(SignedMessage.xorDecode(""));
                }
                int high = b[length] & 0xFF;
                int pos8 = length + 1;
                rawPacket = new byte[(high << 8) | (b[pos8] & 0xFF)];
                System.arraycopy(b, pos8 + 1, rawPacket, 0, rawPacket.length);
                rawHash = sha1(rawPacket);
                // The parse result is not kept; this line's only visible role is to throw if parse
                // throws.
                new BaseRecord().parse(rawPacket);
                // After this, rawPacket is set, so the next buildClientHello takes its
                // key-material branch.
                return -100;
            default:
                throw new CryptoException(new StringBuilder().insert(0, SignedMessage.xorDecode("")).append((int) recordType).append(SignedMessage.xorDecode("")).toString());
        }
    }

    public byte[] encryptRecord(byte[] b) throws IOException, CryptoException {
        if (b == null || b.length == 0) {
            throw new CryptoException(SignedMessage.xorDecode(""));
        }
        // The limit keeps the length within the two bytes written at 120-121.
        if (b.length >= 32768) {
            throw new CryptoException(SignedMessage.xorDecode(""));
        }
        // Padding runs from 1 to 16 and every pad byte holds the count. A 10-byte message gives 16
        // pad bytes (32 total); a 5-byte message gives 5 (16 total).
        int blockPadding = 16 - ((b.length + 2 + 4) % 16);
        byte[] blockData = new byte[b.length + 6 + blockPadding];
        int i = sendCounter + 1;
        sendCounter = i;
        // Plaintext layout: 4-byte big-endian counter, 2-byte length, data, padding.
        blockData[0] = (byte) ((i >> 24) & 255);
        blockData[1] = (byte) ((sendCounter >> 16) & 255);
        blockData[2] = (byte) ((sendCounter >> 8) & 255);
        blockData[3] = (byte) (sendCounter & 255);
        blockData[4] = (byte) ((b.length >> 8) & 255);
        blockData[5] = (byte) (b.length & 255);
        System.arraycopy(b, 0, blockData, 6, b.length);
        for (int j = 0; j < blockPadding; j++) {
            blockData[b.length + 6 + j] = (byte) blockPadding;
        }
        byte[] encrypted = new AesCipher().encrypt(blockData, recvKey, cipherKey);
        // Record layout: 5-byte header, key length byte, serverKey, 2-byte cipher length,
        // ciphertext, 20-byte MAC. With a 16-byte key and 32 bytes of ciphertext that is 76 bytes.
        byte[] recordPayload = new byte[serverKey.length + 8 + encrypted.length + 20];
        recordPayload[5] = (byte) serverKey.length;
        System.arraycopy(serverKey, 0, recordPayload, 6, serverKey.length);
        int cursor = 6 + serverKey.length;
        int i2 = cursor + 1;
        recordPayload[cursor] = (byte) ((encrypted.length >> 8) & 255);
        int i3 = i2 + 1;
        recordPayload[i2] = (byte) (encrypted.length & 255);
        System.arraycopy(encrypted, 0, recordPayload, i3, encrypted.length);
        int cursor2 = i3 + encrypted.length;
        // The MAC covers offset 5 through the end of the ciphertext: 1 + key + 2 + ciphertext
        // bytes.
        int macInputLen = serverKey.length + 3 + encrypted.length;
        byte[] macInput = new byte[macInputLen];
        System.arraycopy(recordPayload, 5, macInput, 0, macInputLen);
        byte[] recordMac = hmac(macKey, macInput);
        System.arraycopy(recordMac, 0, recordPayload, cursor2, 20);
        int cursor3 = cursor2 + 20;
        // The header is filled last; the body length excludes the header, e.g. 76-5=71.
        recordPayload[0] = 3;
        recordPayload[1] = 2;
        recordPayload[2] = 0;
        int totalLen = cursor3 - 5;
        recordPayload[3] = (byte) ((totalLen >> 8) & 255);
        recordPayload[4] = (byte) (totalLen & 255);
        return recordPayload;
    }

    public byte[] buildClientHello() throws IOException, CryptoException {
        KeystreamGenerator rng = new KeystreamGenerator();
        byte[] extraData = null;
        int pos;
        // keyIv must be set before loadKeyMaterial, which encrypts it.
        if (rawPacket != null) {
            rawHash = sha1(rawPacket);
            keyIv = rng.generate(48);
            byte[] keyMaterial = loadKeyMaterial();
            extraData = keyMaterial;
            pos = keyMaterial != null ? keyMaterial.length : 0;
        } else {
            // Without a packet the hash slot is sent as 20 zero bytes; keyIv is left as it was.
            if (rawHash == null) {
                rawHash = new byte[20];
            }
            for (int i = 0; i < 20; i++) {
                rawHash[i] = 0;
            }
            pos = 0;
        }
        // The body has 48 fixed bytes (offsets 5-52) plus the encrypted key material, whose length
        // is stored in the single byte at 52.
        int bodyLen = pos + 48;
        byte[] handshake = new byte[bodyLen + 5];
        handshake[5] = 2;
        handshake[6] = 0;
        handshake[7] = 20;
        byte[] random = rng.generate(20);
        System.arraycopy(random, 0, handshake, 8, 20);
        handshake[28] = 1;
        handshake[29] = 1;
        handshake[30] = 33;
        handshake[31] = 0;
        System.arraycopy(rawHash, 0, handshake, 32, 20);
        if (extraData != null) {
            handshake[52] = (byte) extraData.length;
            System.arraycopy(extraData, 0, handshake, 53, extraData.length);
            pos += extraData.length;
        } else {
            handshake[52] = 0;
        }
        // Saved for the handshake MAC check in parseHandshake.
        lastKeyBlock = new byte[bodyLen];
        System.arraycopy(handshake, 5, lastKeyBlock, 0, bodyLen);
        handshake[0] = 1;
        handshake[1] = 2;
        handshake[2] = 0;
        handshake[3] = (byte) ((bodyLen >>> 8) & 255);
        handshake[4] = (byte) (bodyLen & 255);
        return handshake;
    }

    public RecordCodec(byte[] b) {
        // Copying keeps later changes to the caller's array out of this codec.
        rawPacket = new byte[b.length];
        System.arraycopy(b, 0, rawPacket, 0, b.length);
    }

    public RecordCodec() {
    }

    public String encryptToString(byte[] b) throws IOException, CryptoException {
        byte[] encrypted = encryptRecord(b);
        return new String(Base64Codec.encode(encrypted));
    }

    // Chains HMAC blocks until at least length bytes of key material are produced.
    private byte[] hmacExpand(int length, byte[] key, byte[] data) {
        // current starts as HMAC(key, data). Each output block is HMAC(key, current||data), and
        // current then becomes HMAC(key, current).
        byte[] current = hmac(key, data);
        // Output is rounded up to whole 20-byte blocks: 104 gives remainder 4, pad 16, six blocks.
        int remainder = length % 20;
        int pad = 20 - remainder;
        if (pad == 20) {
            pad = 0;
        }
        byte[] result = new byte[length + pad];
        byte[] inputBlock = new byte[20 + data.length];
        int offset = 0;
        while (true) {
            System.arraycopy(current, 0, inputBlock, 0, 20);
            System.arraycopy(data, 0, inputBlock, 20, data.length);
            byte[] digest = hmac(key, inputBlock);
            int next = offset + 20;
            System.arraycopy(digest, 0, result, offset, 20);
            if (result.length <= next) {
                return result;
            }
            offset = next;
            current = hmac(key, current);
        }
    }

    public byte[] hmac(byte[] key, byte[] data) {
        // A new Hmac per call, so no state carries over between calls.
        Hmac hmac = new Hmac(key);
        hmac.update(data);
        return hmac.digest();
    }

    public int parseHandshake(String s) throws IOException, CryptoException {
        return parseHandshake(Base64Codec.decode(s));
    }

    private byte[] loadKeyMaterial() throws CryptoException {
        // Parses a key from rawPacket and encrypts keyIv with it.
        BigKeyParser key = new MessageText(rawPacket).getKeyParser();
        return new IntArrays().encrypt(key, keyIv);
    }

    public byte[] concatEncrypted(byte[] payload, byte[] prefix, byte[] keyBlob) throws IOException, CryptoException {
        // Uses no fields; returns payload followed by prefix encrypted under the key parsed from
        // keyBlob.
        BigKeyParser key = new MessageText(keyBlob).getKeyParser();
        byte[] encrypted = new IntArrays().encrypt(key, prefix);
        byte[] result = new byte[payload.length + encrypted.length];
        System.arraycopy(payload, 0, result, 0, payload.length);
        System.arraycopy(encrypted, 0, result, payload.length + 0, encrypted.length);
        return result;
    }

    public byte[] decryptText(String s) throws IOException, CryptoException {
        return decryptRecord(Base64Codec.decode(s));
    }

    // Undoes the alternating XOR mask applied to embedded strings.
    public static String decodeString(String s) {
        // Works from the last character backwards, XOR-ing alternately with shift-1 and shift. For
        // length 3, indexes 2, 1 and 0 use 88, 89 and 88; an empty string comes back empty.
        int shift = 89;
        int length = s.length();
        char[] chars = new char[length];
        int cursor = length - 1;
        while (cursor >= 0) {
            int i = cursor - 1;
            char c = s.charAt(cursor);
            chars[cursor] = (char) (c ^ (shift - 1));
            if (i < 0) {
                break;
            }
            cursor = i - 1;
            char c2 = s.charAt(i);
            chars[i] = (char) (c2 ^ shift);
        }
        return new String(chars);
    }

    public byte[] decryptRecord(byte[] blob) throws IOException, CryptoException {
        if (blob == null || blob.length == 0) {
            throw new CryptoException(SignedMessage.xorDecode(""));
        }
        if (blob[0] != 3) {
            throw new CryptoException(SignedMessage.xorDecode(""));
        }
        if (blob[1] != 2) {
            throw new CryptoException(SignedMessage.xorDecode(""));
        }
        int length = ((blob[3] & 0xFF) << 8) | (blob[4] & 0xFF);
        // Unlike parseHandshake, the declared length must match the array exactly.
        if (length + 5 != blob.length) {
            throw new CryptoException(SignedMessage.xorDecode(""));
        }
        byte keyLen = blob[5];
        // Needs a completed type-2 handshake, since serverKey is set only there.
        if (serverKey.length != keyLen) {
            throw new CryptoException(SignedMessage.xorDecode(""));
        }
        for (int i = 0; i < keyLen; i++) {
            if (blob[6 + i] != serverKey[i]) {
                throw new CryptoException(SignedMessage.xorDecode(""));
            }
        }
        int cursor = 6 + keyLen;
        // The MAC covers everything after the header except the trailing 20 bytes, and is checked
        // before any decryption.
        byte[] macInput = new byte[length - 20];
        System.arraycopy(blob, 5, macInput, 0, macInput.length);
        byte[] expectedMac = hmac(sendKey, macInput);
        byte[] receivedMac = new byte[20];
        System.arraycopy(blob, 5 + macInput.length, receivedMac, 0, 20);
        if (!MessageDigest.isEqual(expectedMac, receivedMac)) {
            throw new CryptoException(SignedMessage.xorDecode(""));
        }
        int i3 = cursor + 1;
        int cipherLen = ((blob[cursor] & 0xFF) << 8) | (blob[i3] & 0xFF);
        byte[] encrypted = new byte[cipherLen];
        System.arraycopy(blob, i3 + 1, encrypted, 0, encrypted.length);
        byte[] plain = new AesCipher().decrypt(encrypted, recvIv, sendIv);
        // The last byte is the pad count from encryptRecord; values above 16 are rejected, and the
        // padding is not otherwise checked.
        if (plain[plain.length - 1] > 16) {
            throw new CryptoException(new StringBuilder().insert(0, SignedMessage.xorDecode("")).append((int) plain[plain.length - 1]).toString());
        }
        int counter = 0;
        int offset = 0;
        // Rebuilds the big-endian counter from the first four bytes. Gaps are allowed: after 5, a
        // record with 7 passes.
        while (offset < 4) {
            byte b = plain[offset];
            offset++;
            counter = (counter << 8) | (b & 0xFF);
        }
        // reject replayed or out-of-order records
        if (counter <= recvCounter) {
            throw new CryptoException(SignedMessage.xorDecode(""));
        }
        recvCounter = counter;
        // The data length is read from bytes 4-5; the bytes after the data are padding and are
        // dropped.
        int dataLength = ((plain[4] & 0xFF) << 8) | (plain[5] & 0xFF);
        byte[] data = new byte[dataLength];
        System.arraycopy(plain, 6, data, 0, data.length);
        return data;
    }

    private byte[] sha1(byte[] data) {
        Sha1Digest hash = new Sha1Digest();
        // Sha1Digest writes its 20-byte result into out.
        byte[] out = new byte[20];
        hash.update(data, 0, data.length);
        hash.finish(out, 0);
        return out;
    }
}
