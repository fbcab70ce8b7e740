/*
 * Parses an encoded sequence holding two integers, a modulus and then an exponent, into word
 * arrays. Each parseInteger call leaves its word count and encoded size in lastLength and
 * lastEncodedLength, and parse copies these before the next call overwrites them.
 */
package com.dalleria.mvaccine.crypto;

public final class BigKeyParser {
    public static final int MAX_WORDS = 64;
    public int modulusLength;
    int lastLength;
    public int exponentLength;
    int lastEncodedLength;
    public int[] modulus;
    public int[] exponent;

    public void parse(byte[] data) throws CryptoException {
        Asn1Codec codec = new Asn1Codec();
        if (data == null) {
            throw new CryptoException(MultiPrecisionMath.xorText(""));
        }
        DecodedBlock sequence = codec.decodeSequence(data, 0);
        // Content begins right after the sequence header.
        int offset = sequence.consumed + 0;
        // The outer sequence must span the whole input
        if (sequence.length + offset != data.length) {
            throw new CryptoException(decodeText(""));
        }
        modulus = parseInteger(data, offset);
        modulusLength = lastLength;
        // The exponent starts after the modulus's full encoding, whose size the first call left in
        // lastEncodedLength.
        exponent = parseInteger(data, offset + this.lastEncodedLength);
        exponentLength = lastLength;
        int encodedLength = this.lastEncodedLength;
    }

    public BigKeyParser() {
        modulus = new int[65];
        exponent = new int[33];
    }

    public int[] parseInteger(byte[] data, int offset) throws CryptoException {
        DecodedBlock integer = new Asn1Codec().decodeInteger(data, offset);
        int end = integer.consumed + offset;
        int skip;
        // Skip leading zero bytes of the integer content
        for (skip = 0; integer.data[skip] == 0; skip++) {}
        // Rounds up to 4-byte words: 129 content bytes with one leading zero give (129-1+3)/4 = 32
        // words.
        lastLength = (integer.length - skip + 3) / 4;
        // More than 64 words (256 significant bytes) is rejected, with the count appended to the
        // message.
        if (lastLength > MAX_WORDS) {
            throw new CryptoException(new StringBuilder().insert(0, MultiPrecisionMath.xorText(""))
                    .append(lastLength).toString());
        }
        lastEncodedLength = end - offset;
        return IntArrays.toWords(integer.data, skip);
    }

    public BigKeyParser(byte[] data) throws CryptoException {
        parse(data);
    }

    /**
     * Walks backwards from the last char, XORing alternately with 0x1e and 0x4c; for three chars,
     * indexes 2 and 0 use 0x1e and index 1 uses 0x4c.
     */
    public static String decodeText(String s) {
        int length = s.length();
        char[] cs = new char[length];
        int i = length - 1;
        while (i >= 0) {
            char c = s.charAt(i);
            int next = i - 1;
            cs[i] = (char) (c ^ 0x1e);
            if (next < 0) {
                break;
            }
            i = next - 1;
            cs[next] = (char) (s.charAt(next) ^ 0x4c);
        }
        return new String(cs);
    }
}
