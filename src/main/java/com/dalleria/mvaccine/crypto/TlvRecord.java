/*
 * Parses a sequence of sets whose identifier matches one of four ConstantBytes entries and keeps
 * the string values it finds. One match each fills primary, secondary and tertiary, and the
 * repeatable one fills items. The constructor reads the sequence header and runs parseRange over
 * the body. It stores the header length plus the bytes parsed as type, then builds encoded, a
 * comma-separated text of the values behind decoder-supplied prefixes.
 */
package com.dalleria.mvaccine.crypto;

public final class TlvRecord {
    public static final int MAX_ITEMS = 10;

    byte[] encoded = null;
    int itemCount = 0;
    /**
     * parseField throws once the tenth item is stored, so at most nine values are accepted.
     */
    byte[][] items = new byte[10][];
    byte[] primary = null;
    byte[] secondary = null;
    byte[] tertiary = null;
    Asn1Codec tlvParser = new Asn1Codec();
    int type;

    public TlvRecord(byte[] data, int offset) throws CryptoException {
        DecodedBlock block = this.tlvParser.decodeSequence(data, offset);
        int bodyLength = block.length;
        int bodyStart = offset + block.consumed;
        // With a 2-byte header and a 30-byte body parsed exactly, type is 30 + 2 = 32.
        setType(parseRange(data, bodyStart, bodyLength) + bodyStart - offset);
        buildEncoded();
    }

    // Parses one attribute set and returns the number of bytes it occupies
    public int parseField(byte[] data, int offset) throws CryptoException {
        DecodedBlock block = this.tlvParser.decodeSet(data, offset);
        int setBodyStart = offset + block.consumed;
        // This length covers the whole set including its header and is returned for unmatched
        // identifiers.
        int fieldLength = block.consumed + block.length;
        DecodedBlock key = this.tlvParser.decodeSequence(data, setBodyStart);
        int pos = setBodyStart + key.consumed;

        if (this.tlvParser.compareRegion(ConstantBytes.keyE, 0, data, pos, ConstantBytes.keyE.length) == 0) {
            pos += ConstantBytes.keyE.length;
            this.tertiary = readValue(data, pos);
            // The length returned runs to the end of the value: the tag and length bytes add 2 to
            // the value length.
            return pos + this.tertiary.length + 2 - offset;
        }

        if (this.tlvParser.compareRegion(ConstantBytes.keyQ, 0, data, pos, ConstantBytes.keyQ.length) == 0) {
            pos += ConstantBytes.keyQ.length;
            this.secondary = readValue(data, pos);
            return pos + this.secondary.length + 2 - offset;
        }

        if (this.tlvParser.compareRegion(ConstantBytes.keyJ, 0, data, pos, ConstantBytes.keyJ.length) == 0) {
            pos += ConstantBytes.keyJ.length;
            this.items[this.itemCount] = readValue(data, pos);
            int n = pos + this.items[this.itemCount].length + 2;
            this.itemCount++;

            if (this.itemCount >= MAX_ITEMS) {
                throw new CryptoException(RecordCodec.decodeString(""));
            }

            return n - offset;
        }

        if (this.tlvParser.compareRegion(ConstantBytes.keyS, 0, data, pos, ConstantBytes.keyS.length) == 0) {
            pos += ConstantBytes.keyS.length;
            this.primary = readValue(data, pos);
            return pos + this.primary.length + 2 - offset;
        }

        return fieldLength;
    }

    public void buildEncoded() throws CryptoException {
        StringBuffer sb = new StringBuffer();
        // A missing value shows as the text null, since StringBuffer appends a null String that
        // way.
        sb.append(BigKeyParser.decodeText("")).append(this.primary == null ? null : new String(this.primary)).append(',');

        int i = 0;
        while (i < this.itemCount) {
            sb.append(RecordCodec.decodeString("")).append(new String(this.items[i])).append(',');
            i++;
        }

        sb.append(BigKeyParser.decodeText("")).append(this.secondary == null ? null : new String(this.secondary)).append(',');
        sb.append(RecordCodec.decodeString("")).append(this.tertiary == null ? null : new String(this.tertiary));

        // Uses the platform default charset.
        this.encoded = sb.toString().getBytes();
    }

    /**
     * Adds field lengths until the total reaches limit. A field that overruns limit leaves total
     * above it instead of stopping exactly at it, and a negative sum also ends the loop.
     */
    public int parseRange(byte[] data, int offset, int limit) throws CryptoException {
        int total = 0;
        while (true) {
            total += parseField(data, offset + total);
            if (total >= limit || total < 0) {
                return total;
            }
        }
    }

    // Reads a string value: tag 19 or 12, one length byte, then the bytes
    public byte[] readValue(byte[] data, int offset) throws CryptoException {
        int pos = offset;
        byte tag = data[pos++];

        if (tag != 19 && tag != 12) {
            throw new CryptoException(BigKeyParser.decodeText(""));
        }

        if (pos >= data.length) {
            throw new CryptoException(BigKeyParser.decodeText(""));
        }

        // The length byte is read signed, so 0x80 and above come out negative and are rejected;
        // values are therefore at most 127 bytes.
        int length = data[pos++];
        if (length < 0 || length > data.length - pos) {
            throw new CryptoException(BigKeyParser.decodeText(""));
        }

        byte[] value = new byte[length];
        System.arraycopy(data, pos, value, 0, value.length);
        return value;
    }

    public byte[] getEncoded() {
        return this.encoded;
    }

    public byte[] getPrimary() {
        return this.primary;
    }

    /**
     * Returns the backing array with all ten slots, and slots past the stored items are null.
     */
    public byte[][] getItems() {
        return this.items;
    }

    public byte[] getSecondary() {
        return this.secondary;
    }

    public byte[] getTertiary() {
        return this.tertiary;
    }

    public int getType() {
        return this.type;
    }

    public void setType(int value) {
        this.type = value;
    }
}
