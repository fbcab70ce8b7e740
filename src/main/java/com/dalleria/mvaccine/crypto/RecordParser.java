/*
 * Parses a DER-style sequence of tagged fields from a byte buffer and sorts each field's
 * octet-string content into a public array chosen by the identifier bytes that follow the field
 * header. The constructor runs parseAll at once, which reads the outer header and calls parseField
 * repeatedly until the outer length is used up. Each parseField call returns how many bytes it
 * advanced, so the loop can step to the next field. All decoding goes through the shared Asn1Codec
 * held in reader.
 */
package com.dalleria.mvaccine.crypto;

public final class RecordParser {
    /**
     * Count of bytes that parseAll consumed from the starting offset, outer header included,
     * rather than an absolute index into the buffer.
     */
    int endOffset;
    public Asn1Codec reader = new Asn1Codec();
    DerParser keyHolder = null;
    /**
     * Each array stays null until its field is seen, and a repeated field replaces the earlier
     * copy.
     */
    public byte[] payload = null;
    public byte[] outputData = null;
    public byte[] digest = null;
    public byte[] cipherText = null;
    public byte[] macValue = null;
    public byte[] sessionData = null;
    public byte[] trailer = null;
    /**
     * Set from the valid field of the optional BOOLEAN decoded in the keyD branch, and hasTag
     * likewise in the keyDLower branch; both stay false when no BOOLEAN is present.
     */
    boolean hasDigestFlag = false;
    boolean hasTag = false;

    /**
     * Reads one field header at offset, then tests the identifier constants in order at the
     * position after that header, and the first constant whose bytes match picks the branch. Each
     * branch skips the identifier, takes an optional BOOLEAN (detected by a leading byte of 1) and
     * then an octet string whose content it copies. The result is the number of bytes from offset
     * to the end of what was read.
     */
    public int parseField(byte[] buf, int offset) throws CryptoException {
        int consumed;
        DecodedBlock tag = reader.readHeader(buf, offset);
        int pos = tag.consumed + offset;
        if (reader.compareRegion(ConstantBytes.keyX, 0, buf, pos, ConstantBytes.keyX.length) == 0) {
            pos += ConstantBytes.keyX.length;
            DecodedBlock content = reader.decodeOctetString(buf, pos);
            consumed = pos + content.consumed;
            payload = new byte[content.data.length];
            System.arraycopy(content.data, 0, payload, 0, content.data.length);
        } else if (reader.compareRegion(ConstantBytes.keyO, 0, buf, pos, ConstantBytes.keyO.length) == 0) {
            pos += ConstantBytes.keyO.length;
            DecodedBlock content = reader.decodeOctetString(buf, pos);
            consumed = pos + content.consumed;
            outputData = new byte[content.data.length];
            System.arraycopy(content.data, 0, outputData, 0, content.data.length);
        } else if (reader.compareRegion(ConstantBytes.keyD, 0, buf, pos, ConstantBytes.keyD.length) == 0) {
            pos += ConstantBytes.keyD.length;
            // optional BOOLEAN before the value
            if (buf[pos] == 1) {
                DecodedBlock flag = reader.decodeBoolean(buf, pos);
                pos += flag.consumed;
                hasDigestFlag = flag.valid;
            }
            DecodedBlock content = reader.decodeOctetString(buf, pos);
            consumed = pos + content.consumed;
            digest = new byte[content.data.length];
            System.arraycopy(content.data, 0, digest, 0, content.data.length);
        } else if (reader.compareRegion(ConstantBytes.keyDLower, 0, buf, pos, ConstantBytes.keyDLower.length) == 0) {
            pos += ConstantBytes.keyDLower.length;
            if (buf[pos] == 1) {
                DecodedBlock flag2 = reader.decodeBoolean(buf, pos);
                pos += flag2.consumed;
                hasTag = flag2.valid;
            }
            DecodedBlock content2 = reader.decodeOctetString(buf, pos);
            consumed = pos + content2.consumed;
            // This content is handed to a DerParser instead of being kept as a raw array.
            keyHolder = new DerParser(content2.data);
        } else if (reader.compareRegion(ConstantBytes.keyK, 0, buf, pos, ConstantBytes.keyK.length) == 0) {
            pos += ConstantBytes.keyK.length;
            if (buf[pos] == 1) {
                // In this branch and the keyH, keyHUpper and keyX2 branches the BOOLEAN is only
                // stepped over, and its value is not stored.
                consumed = pos + reader.decodeBoolean(buf, pos).consumed;
            } else {
                consumed = pos;
            }
            int pos2 = consumed;
            DecodedBlock content3 = reader.decodeOctetString(buf, pos2);
            int pos3 = pos2 + content3.consumed;
            cipherText = new byte[content3.data.length];
            System.arraycopy(content3.data, 0, cipherText, 0, content3.data.length);
            consumed = pos3;
        } else if (reader.compareRegion(ConstantBytes.keyH, 0, buf, pos, ConstantBytes.keyH.length) == 0) {
            pos += ConstantBytes.keyH.length;
            if (buf[pos] == 1) {
                consumed = pos + reader.decodeBoolean(buf, pos).consumed;
            } else {
                consumed = pos;
            }
            DecodedBlock content4 = reader.decodeOctetString(buf, consumed);
            consumed += content4.consumed;
            macValue = new byte[content4.data.length];
            System.arraycopy(content4.data, 0, macValue, 0, content4.data.length);
        } else if (reader.compareRegion(ConstantBytes.keyHUpper, 0, buf, pos, ConstantBytes.keyHUpper.length) == 0) {
            pos += ConstantBytes.keyHUpper.length;
            if (buf[pos] == 1) {
                consumed = pos + reader.decodeBoolean(buf, pos).consumed;
            } else {
                consumed = pos;
            }
            DecodedBlock content5 = reader.decodeOctetString(buf, consumed);
            consumed += content5.consumed;
            sessionData = new byte[content5.data.length];
            System.arraycopy(content5.data, 0, sessionData, 0, content5.data.length);
        } else if (reader.compareRegion(ConstantBytes.keyX2, 0, buf, pos, ConstantBytes.keyX2.length) != 0) {
            // unknown field: skip its content
            consumed = pos + tag.length;
        } else {
            // Reached only when the bytes match keyX2, since the preceding test sends every
            // non-matching field to the skip branch.
            pos += ConstantBytes.keyX2.length;
            if (buf[pos] == 1) {
                consumed = pos + reader.decodeBoolean(buf, pos).consumed;
            } else {
                consumed = pos;
            }
            DecodedBlock content6 = reader.decodeOctetString(buf, consumed);
            consumed += content6.consumed;
            trailer = new byte[content6.data.length];
            System.arraycopy(content6.data, 0, trailer, 0, content6.data.length);
        }
        // Subtracting offset turns the absolute end position into a length that parseAll can add.
        return consumed - offset;
    }

    /**
     * Example: with offset 0, a 2-byte outer header and a content length of 20, fields are parsed
     * until pos reaches 22, and 22 is returned. The do-while parses at least one field even when
     * the outer length is zero.
     */
    public int parseAll(byte[] buf, int offset) throws CryptoException {
        DecodedBlock root = reader.readHeader(buf, offset);
        int totalLength = root.length;
        int pos = root.consumed + offset;
        do {
            pos += parseField(buf, pos);
            // A negative position stops parsing with a CryptoException before the next field is
            // read.
            if (pos < 0) {
                throw new CryptoException(MultiPrecisionMath.xorText(""));
            }
        } while ((pos - offset) < root.consumed + totalLength);
        return pos - offset;
    }

    /**
     * All parsing happens in the constructor, so each public array is either filled or still null
     * once construction returns.
     */
    public RecordParser(byte[] data, int offset) throws CryptoException {
        endOffset = parseAll(data, offset);
    }
}
