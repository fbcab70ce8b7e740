/*
 * Client side of a registration exchange carried in records that RecordCodec encrypts and
 * decrypts. A handshake runs first through getCodecData and decodeStatus, and requests then start
 * with a 13-byte header holding a carrier code and a 12-byte device name. buildRegistrationRequest
 * creates the session cipher and sends its public key. processResponse and verifyResponse use that
 * cipher, so they must follow it on the same instance. processResponse checks a signature over the
 * server's reply, derives the shared key and compares the encrypted device name. verifyResponse
 * then decrypts the key material, checks its HMAC and keeps publicKey and serverCert for the
 * getters.
 */
package com.dalleria.mvaccine.crypto;

import android.content.Context;

import java.io.IOException;

public class SecureClient implements ErrorCodes {
    private DhSessionCipher cipher;
    protected RecordCodec codec = new RecordCodec();
    private byte[] deviceId;
    private byte[] deviceInfo;
    private String deviceName;
    private byte[] encryptedKey;
    private byte[] signature;
    protected byte[] publicKey;
    protected byte[] serverCert;

    public SecureClient() {
    }

    /**
     * The two context constructors differ only in whether CarrierInfo is loaded from the context
     * or initialised with the given name. buildRequestHeader later reads its carrier code and
     * phone number.
     */
    public SecureClient(Context context) {
        CarrierInfo.load(context);
    }

    public SecureClient(String deviceName, Context context) {
        CarrierInfo.init(deviceName, context);
    }

    /**
     * Data and header requests both send only the encrypted 13-byte header.
     */
    public byte[] buildDataRequest() throws IOException, CryptoException {
        return this.codec.encryptRecord(buildRequestHeader());
    }

    public byte[] buildHeaderRequest() throws IOException, CryptoException {
        return this.codec.encryptRecord(buildRequestHeader());
    }

    /**
     * Payload layout is the 13 header bytes, one length byte, then the session public key. For a
     * 65-byte key the payload is 79 bytes, with 65 stored at index 13. The cast keeps only the low
     * 8 bits, so the key must be shorter than 256 bytes.
     */
    public byte[] buildRegistrationRequest() throws IOException, CryptoException {
        byte[] header = buildRequestHeader();
        this.cipher = new DhSessionCipher();
        this.deviceInfo = this.cipher.getPublicKey();

        byte[] payload = new byte[header.length + 1 + this.deviceInfo.length];
        System.arraycopy(header, 0, payload, 0, 13);
        payload[13] = (byte) this.deviceInfo.length;
        System.arraycopy(this.deviceInfo, 0, payload, 14, this.deviceInfo.length);

        return this.codec.encryptRecord(payload);
    }

    /**
     * Appends a RecordCodec suffix to value, then prefixes a two-byte big-endian length. For
     * example, 300 bytes give the prefix 0x01, 0x2C. Lengths above 65535 lose their high bits.
     */
    public byte[] buildStringRequest(String value) throws IOException, CryptoException {
        byte[] data = FileUtils.toBytes(new StringBuilder().insert(0, value).append(RecordCodec.decodeString("")).toString());
        byte[] payload = new byte[data.length + 2];

        payload[0] = (byte) ((data.length >> 8) & 0xFF);
        payload[1] = (byte) (data.length & 0xFF);
        System.arraycopy(data, 0, payload, 2, data.length);

        return this.codec.encryptRecord(payload);
    }

    /**
     * Byte 0 is the carrier code and bytes 1 to 12 are the padded phone number.
     */
    private byte[] buildRequestHeader() {
        byte[] nameBytes = paddedDeviceName();
        byte[] header = new byte[13];
        header[0] = CarrierInfo.getCarrierCode();
        System.arraycopy(nameBytes, 0, header, 1, 12);
        return header;
    }

    // Fits the device name into 12 bytes: 10 or 11 bytes are space-padded, 13 bytes are cut
    private byte[] paddedDeviceName() {
        // The name is reread on every call, so both the request header and the check in
        // processResponse use the current phone number.
        this.deviceName = CarrierInfo.getPhoneNumber();

        byte[] raw = this.deviceName.getBytes();
        byte[] padded = new byte[12];

        if (raw.length == 10) {
            System.arraycopy(raw, 0, padded, 0, 10);
            padded[10] = 0x20;
            padded[11] = 0x20;
            return padded;
        }

        if (raw.length == 11) {
            System.arraycopy(raw, 0, padded, 0, 11);
            padded[11] = 0x20;
            return padded;
        }

        if (raw.length == 12) {
            System.arraycopy(raw, 0, padded, 0, 12);
            return padded;
        }

        if (raw.length == 13) {
            System.arraycopy(raw, 0, padded, 0, 12);
        }

        // Names shorter than 10 bytes or longer than 13 fall through to twelve zero bytes.
        return padded;
    }

    // Throws if the given range does not lie within the buffer
    private static void checkRange(byte[] data, int offset, int length) throws CryptoException {
        // The test is written as length > data.length - offset so that offset + length cannot
        // overflow. A zero length at offset data.length passes.
        if (offset < 0 || length < 0 || offset > data.length || length > data.length - offset) {
            throw new CryptoException(RecordCodec.decodeString(""));
        }
    }

    public byte[] extractPayload(byte[] data) throws IOException, CryptoException {
        byte[] decrypted = this.codec.decryptRecord(data);
        checkRange(decrypted, 0, 1);
        // Layout is one length byte followed by that many bytes. The byte is read signed, so 0x80
        // and above come out negative and checkRange rejects them.
        int length = decrypted[0];
        checkRange(decrypted, 1, length);
        byte[] payload = new byte[length];
        System.arraycopy(decrypted, 1, payload, 0, length);
        return payload;
    }

    public byte[] getCodecData() throws IOException, CryptoException {
        return this.codec.buildClientHello();
    }

    public int decodeStatus(byte[] data) throws IOException, CryptoException {
        return this.codec.parseHandshake(data);
    }

    public byte[] getPublicKey() {
        return this.publicKey;
    }

    public byte[] getServerCert() {
        return this.serverCert;
    }

    /**
     * The decrypted reply holds 12 bytes, an id length and the device id, an info length and the
     * info, a certificate and a signature each behind a two-byte big-endian length, and finally
     * one length byte and the encrypted name. Throws if the decrypted name differs from the padded
     * phone number.
     */
    public void processResponse(byte[] data) throws IOException, CryptoException, Exception {
        byte[] decrypted = this.codec.decryptRecord(data);

        checkRange(decrypted, 12, 1);
        int idLen = decrypted[12] & 0xFF;
        checkRange(decrypted, 13, idLen);
        this.deviceId = new byte[idLen];
        System.arraycopy(decrypted, 13, this.deviceId, 0, idLen);

        int pos = 13 + idLen;

        checkRange(decrypted, pos, 1);
        int infoLen = decrypted[pos++] & 0xFF;
        checkRange(decrypted, pos, infoLen);
        pos += infoLen;
        // The signed span runs from offset 0 to the end of the info. With a 4-byte id and 2-byte
        // info it is 13 + 4 + 1 + 2 = 20 bytes.
        int signedLen = 13 + idLen + 1 + infoLen;

        byte[] signedBlob = new byte[signedLen];
        System.arraycopy(decrypted, 0, signedBlob, 0, signedLen);

        checkRange(decrypted, pos, 2);
        int certLen = (decrypted[pos++] & 0xFF) * 256 + (decrypted[pos++] & 0xFF);
        checkRange(decrypted, pos, certLen);
        byte[] cert = new byte[certLen];
        System.arraycopy(decrypted, pos, cert, 0, certLen);
        pos += certLen;

        checkRange(decrypted, pos, 2);
        int signLen = (decrypted[pos++] & 0xFF) * 256 + (decrypted[pos++] & 0xFF);
        checkRange(decrypted, pos, signLen);
        byte[] signature = new byte[signLen];
        System.arraycopy(decrypted, pos, signature, 0, signLen);
        pos += signLen;

        // Verification comes before the encrypted name is read, and only an exception from this
        // call stops processing here.
        KSNative.verify(signature, signedBlob, cert);

        checkRange(decrypted, pos, 1);
        int encryptedKeyLen = decrypted[pos++];
        checkRange(decrypted, pos, encryptedKeyLen);
        this.encryptedKey = new byte[encryptedKeyLen];
        System.arraycopy(decrypted, pos, this.encryptedKey, 0, encryptedKeyLen);

        // The device id feeds the shared-key derivation, and the name is then decrypted under that
        // key. cipher is set only by buildRegistrationRequest, so that call must come first.
        this.cipher.computeSharedKey(this.deviceId);

        byte[] expectedName = paddedDeviceName();
        byte[] decryptedName = this.cipher.decrypt(this.encryptedKey);

        if (!FileUtils.bytesEqual(decryptedName, expectedName)) {
            throw new Exception(RecordCodec.decodeString(""));
        }
    }

    /**
     * Skips two leading bytes and decrypts the rest with the session cipher. It then reads
     * publicKey and serverCert, each behind a two-byte big-endian length, then a one-byte
     * signature length. Returns 0 when the HMAC under the cipher's macKey matches the signature
     * and -206 otherwise.
     */
    public int verifyResponse(byte[] data) throws IOException, CryptoException {
        byte[] decrypted = this.codec.decryptRecord(data);
        checkRange(decrypted, 2, decrypted.length - 2);
        byte[] payload = new byte[decrypted.length - 2];
        System.arraycopy(decrypted, 2, payload, 0, decrypted.length - 2);
        byte[] plaintext = this.cipher.decrypt(payload);

        int offset = 0;
        checkRange(plaintext, offset, 2);
        int certLen = (plaintext[offset++] & 0xFF) * 256 + (plaintext[offset++] & 0xFF);
        checkRange(plaintext, offset, certLen);
        this.publicKey = new byte[certLen];
        System.arraycopy(plaintext, offset, this.publicKey, 0, certLen);
        offset += certLen;

        checkRange(plaintext, offset, 2);
        int serverCertLen = (plaintext[offset++] & 0xFF) * 256 + (plaintext[offset++] & 0xFF);
        checkRange(plaintext, offset, serverCertLen);
        this.serverCert = new byte[serverCertLen];
        System.arraycopy(plaintext, offset, this.serverCert, 0, serverCertLen);
        offset += serverCertLen;

        checkRange(plaintext, offset, 1);
        int sigLen = plaintext[offset++] & 0xFF;
        checkRange(plaintext, offset, sigLen);
        this.signature = new byte[sigLen];
        System.arraycopy(plaintext, offset, this.signature, 0, sigLen);

        // The MAC input is both fields with their length prefixes. Values of 100 and 200 bytes
        // give 2 + 100 + 2 + 200 = 304 bytes taken from offset 0.
        byte[] encrypted = new byte[certLen + 2 + 2 + serverCertLen];
        System.arraycopy(plaintext, 0, encrypted, 0, encrypted.length);

        byte[] computed = this.codec.hmac(this.cipher.macKey, encrypted);

        if (!FileUtils.bytesEqual(this.signature, computed)) {
            return -206;
        }

        return 0;
    }
}
