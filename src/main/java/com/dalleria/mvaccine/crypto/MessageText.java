/*
 * Exposes the fields that BaseRecord parses from a record (TLV sub-records, key bits, validity
 * strings and an extension) as text, hex and byte values. Most string getters build on a small set
 * of helpers. primaryString and secondaryString turn one TlvRecord part into a String.
 * formatFields and formatItems join a TlvRecord's parts with separators, and getStringAt,
 * formatByIndex and formatDate reshape the validFrom and validTo digit strings. The only mutable
 * state added here is extraData, which several getters pass on as their prefix argument.
 */
package com.dalleria.mvaccine.crypto;

import java.io.UnsupportedEncodingException;

/**
 * MessageText - record with text, date and identifier formatting helpers.
 */
public class MessageText extends BaseRecord {

    /**
     * Starts empty and changes only through setExtraData; getPrimaryFormatted,
     * getFormattedWithSlash, getFormattedWithExtra and getFormattedTrimmed read it at call time.
     */
    public String extraData = "";

    public MessageText() {
        super();
    }

    /**
     * Parsing of data is left to the BaseRecord constructor, and any CryptoException it raises
     * propagates from here.
     */
    public MessageText(byte[] data) throws CryptoException {
        super(data);
    }

    public String getRecordText() {
        return label;
    }

    public byte[] getEncoded() {
        return publicKeyBits;
    }

    public byte[] getRecordBytes() {
        return extension.payload;
    }

    public BigKeyParser getKeyParser() throws CryptoException {
        return new BigKeyParser(publicKeyBits);
    }

    public String getFormatted(String extraStr) throws UnsupportedEncodingException {
        return primaryString(secondRecord, extraStr);
    }

    public byte[] getPrimaryBytes(TlvRecord tlv) throws UnsupportedEncodingException {
        return tlv.primary;
    }

    public String getFormattedWithDefault(String extraStr)
            throws UnsupportedEncodingException {
        return formatFields(firstRecord, extraStr, SocketConnection.decodeString(""));
    }

    public String getPrimaryFormatted() throws UnsupportedEncodingException {
        return formatFields(firstRecord, extraData, MultiPrecisionMath.xorText(""));
    }

    public String formatWith(String extraStr, String separator)
            throws UnsupportedEncodingException {
        return formatFields(secondRecord, extraStr, separator);
    }

    public String formatWithSeparator(String extraStr, String separator)
            throws UnsupportedEncodingException {
        return formatFields(firstRecord, separator, extraStr);
    }

    public String formatSlash(String extraStr) throws UnsupportedEncodingException {
        return formatFields(secondRecord, extraStr, SocketConnection.decodeString(""));
    }

    /**
     * Returns the text representation of the firstRecord record.
     */
    public String getText() throws UnsupportedEncodingException {
        return secondaryString(firstRecord);
    }

    /**
     * Tests the extension's key-holder octets against fourteen ConstantBytes entries, one after
     * another, and returns on the first comparison that yields 0. When none matches, it falls
     * through to the default text at the end.
     */
    public String detectType() throws CryptoException {
        Asn1Codec codec = new Asn1Codec();
        byte[] data = extension.keyHolder.octets;

        if (codec.compareBytes(data, ConstantBytes.keyV) == 0)
            return new String(SocketConnection.decodeString(""));
        if (codec.compareBytes(data, ConstantBytes.keyT) == 0)
            return new String(MultiPrecisionMath.xorText(""));
        if (codec.compareBytes(data, ConstantBytes.keyCLower) == 0)
            return new String(SocketConnection.decodeString(""));
        if (codec.compareBytes(data, ConstantBytes.keyTLower) == 0)
            return new String(MultiPrecisionMath.xorText(""));
        if (codec.compareBytes(data, ConstantBytes.keyJLower) == 0)
            return new String(SocketConnection.decodeString(""));
        if (codec.compareBytes(data, ConstantBytes.keyL) == 0)
            return new String(MultiPrecisionMath.xorText(""));
        if (codec.compareBytes(data, ConstantBytes.keyG) == 0)
            return new String(SocketConnection.decodeString(""));
        if (codec.compareBytes(data, ConstantBytes.keyFUpper) == 0)
            return new String(MultiPrecisionMath.xorText(""));
        if (codec.compareBytes(data, ConstantBytes.keyB) == 0)
            return new String(SocketConnection.decodeString(""));
        if (codec.compareBytes(data, ConstantBytes.keyP) == 0)
            return new String(MultiPrecisionMath.xorText(""));
        if (codec.compareBytes(data, ConstantBytes.keyF) == 0)
            return new String(SocketConnection.decodeString(""));
        if (codec.compareBytes(data, ConstantBytes.keyAUpper) == 0)
            return new String(MultiPrecisionMath.xorText(""));
        if (codec.compareBytes(data, ConstantBytes.keyZUpper) == 0)
            return new String(SocketConnection.decodeString(""));
        if (codec.compareBytes(data, ConstantBytes.keyR2) == 0)
            return new String(MultiPrecisionMath.xorText(""));
        if (codec.compareBytes(data, ConstantBytes.keyIUpper) == 0)
            return new String(SocketConnection.decodeString(""));

        return new String(MultiPrecisionMath.xorText(""));
    }

    public String getSecondaryText() throws UnsupportedEncodingException {
        return secondaryString(secondRecord);
    }

    public String getFormattedWithSlash() throws UnsupportedEncodingException {
        return formatFields(secondRecord, extraData, SocketConnection.decodeString(""));
    }

    public String getFormattedWithExtra() throws UnsupportedEncodingException {
        return primaryString(secondRecord, extraData);
    }

    /**
     * Cuts the first six characters of the raw validFrom string into three two-character pairs,
     * each preceded by a text. A value shorter than six characters throws
     * StringIndexOutOfBoundsException.
     */
    public String getFormattedTime() {
        String s = getStringAt(0);
        return MultiPrecisionMath.xorText("")
            + s.substring(0, 2) + SocketConnection.decodeString("")
            + s.substring(2, 4) + MultiPrecisionMath.xorText("")
            + s.substring(4, 6) + SocketConnection.decodeString("");
    }

    /**
     * Same layout as getFormattedTime, but it reads the raw validTo string through
     * formatByIndex(0).
     */
    public String getFormattedDate() {
        String s = formatByIndex(0);
        return MultiPrecisionMath.xorText("")
            + s.substring(0, 2) + SocketConnection.decodeString("")
            + s.substring(2, 4) + MultiPrecisionMath.xorText("")
            + s.substring(4, 6) + SocketConnection.decodeString("");
    }

    /**
     * Returns the last 20 bytes of the extension payload. For a 128-byte payload the offset is
     * 108, so bytes 108 to 127 are copied. A payload shorter than 20 bytes gives a negative
     * offset, and arraycopy throws IndexOutOfBoundsException.
     */
    public byte[] getSignature() {
        byte[] recordBytes = getRecordBytes();
        byte[] sig = new byte[20];
        int offset = recordBytes.length - 20;
        System.arraycopy(recordBytes, offset, sig, 0, 20);
        return sig;
    }

    public String getEncodedBody() {
        return HexCodec.toLowerHexSpaced(extension.keyHolder.octets);
    }

    /**
     * Encodes a text with the platform default charset and compares it with rawBytes using the
     * codec inherited from BaseRecord.
     */
    public int compareRawBytes() {
        return codec.compareBytes(MultiPrecisionMath.xorText("").getBytes(), rawBytes);
    }

    public byte[] getMessageType() {
        return rawBytes;
    }

    public String getTail() {
        return new String(SocketConnection.decodeString("") + count);
    }

    /**
     * Index 0 gives validFrom unchanged, while 1 and 2 run it through formatDate with two
     * different separator texts. Any other index returns an empty string.
     */
    public String getStringAt(int idx) {
        String result = "";
        if (idx == 0) {
            result = new String(validFrom);
        } else if (idx == 1) {
            result = formatDate(new String(validFrom),
                MultiPrecisionMath.xorText(""));
        } else if (idx == 2) {
            result = formatDate(new String(validFrom),
                SocketConnection.decodeString(""));
        }
        return result;
    }

    /**
     * Mirrors getStringAt, but reads validTo instead of validFrom.
     */
    public String formatByIndex(int idx) {
        String result = "";
        if (idx == 0) {
            result = new String(validTo);
        } else if (idx == 1) {
            result = formatDate(new String(validTo),
                MultiPrecisionMath.xorText(""));
        } else if (idx == 2) {
            result = formatDate(new String(validTo),
                SocketConnection.decodeString(""));
        }
        return result;
    }

    public String getRawTextString() {
        return new String("" + nextIndex);
    }

    public String getBodyHex() {
        return HexCodec.toLowerHexSpaced(extension.outputData);
    }

    public byte[] getRawLength() {
        return valueBytes;
    }

    public String getItem(int idx) {
        return formatByIndex(idx);
    }

    public String getStringItem(int idx) {
        return getStringAt(idx);
    }

    public String formatSecondaryItems(String extraStr)
            throws UnsupportedEncodingException {
        return formatItems(secondRecord, extraStr, MultiPrecisionMath.xorText(""));
    }

    public String formatSecondaryItemsWith(String extraStr, String sep)
            throws UnsupportedEncodingException {
        return formatItems(secondRecord, extraStr, sep);
    }

    public byte[] getItemBytes() {
        return secondPayload;
    }

    public void setExtraData(String extra) {
        extraData = extra;
    }

    public String getExtraData() {
        return extraData;
    }

    /**
     * Decodes secondRecord.primary as UTF-8 and keeps only the part before the first occurrence of
     * a marker text. If the marker is absent, the whole decoded string is returned.
     */
    public String getTrimmedString() throws UnsupportedEncodingException {
        byte[] value = getPrimaryBytes(secondRecord);
        char[] chars = FileUtils.decodeUtf8(value, value.length);
        String str = new String(chars);
        int cr = str.indexOf(MultiPrecisionMath.xorText(""));
        if (cr < 0) return str.substring(0);
        return str.substring(0, cr);
    }

    /**
     * Drops the last character of the joined items, which is the final character of the trailing
     * separator. With itemCount 0 the joined string is empty, length()-1 is -1, and substring
     * throws StringIndexOutOfBoundsException.
     */
    public String getFormattedTrimmed() throws UnsupportedEncodingException {
        String formatted = formatItems(secondRecord, extraData,
            MultiPrecisionMath.xorText(""));
        return formatted.substring(0, formatted.length() - 1);
    }

    public String getEncodedHex() {
        return HexCodec.toLowerHexSpaced(publicKeyBits);
    }

    public String primaryString(TlvRecord tlv, String extraStr)
            throws UnsupportedEncodingException {
        return new String(tlv.primary);
    }

    public String secondaryString(TlvRecord tlv)
            throws UnsupportedEncodingException {
        return new String(tlv.secondary);
    }

    /**
     * Output order is a header text plus the primary part and sep, then every item from the last
     * index down to 0, then the secondary part and sep, then the tertiary part with no trailing
     * sep. For itemCount 2, items[1] appears before items[0].
     */
    public String formatFields(TlvRecord tlv, String prefix, String sep)
            throws UnsupportedEncodingException {
        String result = new String();
        String line = SocketConnection.decodeString("") + primaryString(tlv, prefix) + sep;
        result += line;

        for (int i = tlv.itemCount - 1; i >= 0; i--) {
            line = MultiPrecisionMath.xorText("") + new String(tlv.items[i]) + sep;
            result += line;
        }

        line = SocketConnection.decodeString("") + new String(tlv.secondary) + sep;
        result += line;

        line = MultiPrecisionMath.xorText("") + new String(tlv.tertiary);
        result += line;
        return result;
    }

    /**
     * Appends items in reverse index order, each wrapped in a leading text and a trailing sep.
     * StringBuffer avoids building a new String for every item.
     */
    public String formatItems(TlvRecord tlv, String prefix, String sep)
            throws UnsupportedEncodingException {
        StringBuffer sb = new StringBuffer();
        for (int i = tlv.itemCount - 1; i >= 0; i--) {
            String line = SocketConnection.decodeString("") + new String(tlv.items[i]) + sep;
            sb.append(line);
        }
        return sb.toString();
    }

    /**
     * Reads the first eight characters as four two-digit ASCII numbers, subtracting 0x30 from each
     * byte. The input must hold at least eight bytes, or the array access throws. For example,
     * "2105061030" gives year 21, month 5, day 6 and hour 10.
     */
    public String formatDate(String dateInput, String sep) {
        String result = "";
        byte dateBytes[] = dateInput.getBytes();
        int daysInMonth[] = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

        if (dateInput != null) {
            int year = (dateBytes[0] - 0x30) * 10 + (dateBytes[1] - 0x30);
            int month = (dateBytes[2] - 0x30) * 10 + (dateBytes[3] - 0x30);
            int day = (dateBytes[4] - 0x30) * 10 + (dateBytes[5] - 0x30);
            int hour = (dateBytes[6] - 0x30) * 10 + (dateBytes[7] - 0x30);

            // Two-digit year pivot: values above 50 map to 19xx and values 0 to 50 map to 20xx, so
            // 21 becomes 2021 and 97 becomes 1997.
            if (year > 50) year += 1900; else year += 2000;
            hour += 9; // shift by nine hours
            // A shifted hour above 23 bumps the day, which can then bump the month against
            // daysInMonth, and a month over 12 bumps the year. For the 10 o'clock example the hour
            // becomes 19, so nothing rolls over.
            if (hour > 23) day += 1;
            if (day > daysInMonth[month - 1]) month += 1;
            if (month > 12) year += 1;

            result = new Integer(year).toString();
            // One-digit and two-digit month and day values get different prefix texts, so 5 and 12
            // are each preceded by their own text before being appended to the four-digit year.
            if (month < 10) result += SocketConnection.decodeString("") + month;
            else result += MultiPrecisionMath.xorText("") + month;
            if (day < 10) result += SocketConnection.decodeString("") + day;
            else result += MultiPrecisionMath.xorText("") + day;
        }
        return result;
    }
}
