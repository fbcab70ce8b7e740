/*
 * Walks a DER-encoded structure with Asn1Codec and keeps the last value of three kinds met along
 * the way, in octets, utf8Data and printString. The constructor calls readElements at offset 0,
 * which reads the outer header and calls readConstructed for each inner element until the declared
 * length is covered; readConstructed reads a header and a primitive, then, if bytes remain,
 * another header followed by repeated readElement calls. Each read method returns how many bytes
 * it consumed from its offset, and callers add that to advance.
 */
package com.dalleria.mvaccine.crypto;

public final class DerParser {
    public Asn1Codec codec = new Asn1Codec();
    /**
     * Bytes taken by the whole outer element, header included.
     */
    int totalLength;
    byte[] octets = null;
    byte[] utf8Data = null;
    byte[] printString = null;

    public DerParser(byte[] brute) throws CryptoException {
        int bytesConsumed = readElements(brute, 0);
        totalLength = bytesConsumed;
    }

    public int readElement(byte[] der, int offset) throws CryptoException {
        // Spans a header, an octet primitive and one trailing element from readHeader, and returns
        // their combined length.
        int totalLen = codec.readHeader(der, offset).consumed + offset;
        int elementLen = readOctets(der, totalLen) + totalLen;
        return elementLen + readHeader(der, elementLen) - offset;
    }

    public int readOctets(byte[] der, int offset) throws CryptoException {
        DecodedBlock tempBlock = codec.readPrimitive(der, offset);
        octets = new byte[tempBlock.length];
        System.arraycopy(tempBlock.data, 0, octets, 0, tempBlock.length);
        return tempBlock.consumed;
    }

    public int readConstructed(byte[] der, int offset) throws CryptoException {
        DecodedBlock tempBlock = codec.readHeader(der, offset);
        int totalLen = tempBlock.length;
        int vOffset = offset + tempBlock.consumed;
        int endOffset = vOffset + readInteger(der, vOffset);
        int tempResult = endOffset - offset;
        // If the first primitive already fills the declared length, nothing further is read.
        if (tempResult >= tempBlock.consumed + totalLen) {
            return tempResult;
        }
        tempBlock = codec.readHeader(der, endOffset);
        int rOffset = endOffset + tempBlock.consumed;
        do {
            rOffset += readElement(der, rOffset);
            // A running offset below zero is treated as malformed input.
            if (rOffset < 0) {
                throw new CryptoException(RecordCodec.decodeString(""));
            }
            tempResult = rOffset - offset;
        } while (tempResult < tempBlock.consumed + totalLen);
        return tempResult;
    }

    public int readElements(byte[] der, int offset) throws CryptoException {
        DecodedBlock tempBlock = codec.readHeader(der, offset);
        int totalLen = tempBlock.length;
        int endOffset = offset + tempBlock.consumed;
        do {
            endOffset += readConstructed(der, endOffset);
            if (endOffset >= 0) continue;
            throw new CryptoException(Asn1Codec.xorDecode(""));
        } while ((tempBlock.consumed + totalLen) > (endOffset - offset));
        return endOffset - offset;
    }

    public int readHeader(byte[] der, int offset) throws CryptoException {
        int tempLen;
        // Only tag 22 (IA5String), copied into printString, and tag 48 (SEQUENCE), skipped whole
        // without parsing, are accepted; any other tag throws. For a SEQUENCE with a 2-byte header
        // and length 3 this returns 5.
        int tempType = codec.unsigned(der[offset]);
        if (tempType == 22) {
            DecodedBlock tempBlock = codec.decodeIA5String(der, offset);
            printString = new byte[tempBlock.length];
            System.arraycopy(tempBlock.data, 0, printString, 0, tempBlock.length);
            tempLen = tempBlock.consumed + offset;
        } else if (tempType == 48) {
            DecodedBlock tempBlock = codec.readHeader(der, offset);
            int totalLen = tempBlock.consumed;
            int endOffset = offset + totalLen;
            tempLen = endOffset + tempBlock.length;
        } else {
            throw new CryptoException(RecordCodec.decodeString(""));
        }
        return tempLen - offset;
    }

    public int readInteger(byte[] der, int offset) throws CryptoException {
        DecodedBlock tempBlock = codec.readPrimitive(der, offset);
        utf8Data = new byte[tempBlock.length];
        System.arraycopy(tempBlock.data, 0, utf8Data, 0, tempBlock.length);
        return tempBlock.consumed;
    }
}
