/*
 * Reads and writes a key-protected envelope: an outer sequence holding an algorithm identifier
 * with its parameters, followed by an encrypted octet string. Each parse method returns the number
 * of bytes it consumed from its offset, and the caller adds that to its own position. Parsing
 * stores mode, salt, iterations, innerMode and iv in fields that decryptSection reads afterwards,
 * so parseSection must run first; parseBlob keeps that order. Building works the other way:
 * buildKeyBlock sets a fresh salt that encrypt then uses.
 */
package com.dalleria.mvaccine.crypto;

public class EnvelopeCodec {

    public void setMode(int m) {
        mode = m;
    }

    /**
     * These defaults hold until setMode, parseSection or parseKeyParams overwrites them.
     */
    public EnvelopeCodec() {
        asn1 = new Asn1Codec();
        mode = 15;
        iterations = 1024;
    }

    /**
     * Expects a sequence whose identifier matches keyDerivationOid, followed by salt and iteration
     * parameters; returns the bytes consumed from offset.
     */
    public int parseSectionB(byte src[], int offset)
            throws CryptoException {
        DecodedBlock objidresult = asn1.readHeader(src, offset);
        int i = objidresult.consumed + offset;
        Object oid = asn1.decodeOid(src, i);
        byte abyte2[] = ((DecodedBlock) (oid)).data;
        i += ((DecodedBlock) (oid)).consumed;
        // The decoded identifier content is compared with the constant starting at its index 2; a
        // result of zero counts as a match.
        if (asn1.compareRegion(abyte2, 0, ConstantBytes.keyDerivationOid, 2, abyte2.length) == 0)
            keyDerivation = 12;
        else
            throw new CryptoException(MessageDecoder.decodeString(""));
        i += parseKeyParams(src, i);
        return i - offset;
    }

    /**
     * Chooses the scheme from the identifier. The nested scheme sets mode 13 and reads its
     * derivation and inner cipher parts through parseAll. The other two ciphers set mode 4 or 15
     * and read salt and iterations directly. Any other identifier throws.
     */
    public int parseSection(byte src[], int offset)
            throws CryptoException {
        DecodedBlock header = asn1.readHeader(src, offset);
        int i = header.consumed + offset;
        Object oid = asn1.decodeOid(src, i);
        byte abyte2[] = ((DecodedBlock) (oid)).data;
        int consumed = ((DecodedBlock) (oid)).consumed;
        i += consumed;
        if (asn1.compareRegion(abyte2, 0, ConstantBytes.nestedSchemeOid, 2, abyte2.length) == 0) {
            mode = 13;
            i += parseAll(src, i);
        } else if (asn1.compareRegion(abyte2, 0, ConstantBytes.secondaryCipherOid, 2, abyte2.length) == 0) {
            mode = 4;
            i += parseKeyParams(src, i);
        } else if (asn1.compareRegion(abyte2, 0, ConstantBytes.primaryCipherOid, 2, abyte2.length) == 0) {
            mode = 15;
            i += parseKeyParams(src, i);
        } else {
            throw new CryptoException(MessageDecoder.decodeString(""));
        }
        return i - offset;
    }

    /**
     * The derivation part must come before the inner cipher part, because each part is read at the
     * offset where the previous one ends.
     */
    public int parseAll(byte src[], int offset)
            throws CryptoException {
        DecodedBlock header = asn1.readHeader(src, offset);
        int i = header.consumed + offset;
        int consumed = parseSectionB(src, i);
        i += consumed;
        consumed = parseTrailer(src, i);
        i += consumed;
        return i - offset;
    }

    // Fresh 8-byte salt plus iteration count, wrapped in a sequence.
    public byte[] generateKeyBlock()
            throws CryptoException {
        KeystreamGenerator rndstr = new KeystreamGenerator();
        // The salt is kept in the field, so a later encrypt call uses this same salt; calling this
        // method again replaces it.
        salt = rndstr.generate(8);
        byte abyte2[] = asn1.encodeOctetString(salt);
        byte abyte3[] = asn1.encodeInteger(iterations);
        byte abyte4[] = new byte[abyte2.length + abyte3.length];
        System.arraycopy(abyte2, 0, abyte4, 0, abyte2.length);
        System.arraycopy(abyte3, 0, abyte4, abyte2.length, abyte3.length);
        abyte4 = asn1.encodeSequence(abyte4);
        return abyte4;
    }

    /**
     * Puts the primary cipher identifier bytes, unchanged, in front of the fresh parameters and
     * wraps both in a sequence, which is the shape parseSection reads for mode 15.
     */
    public byte[] buildKeyBlock()
            throws CryptoException {
        byte abyte0[] = ConstantBytes.primaryCipherOid;
        byte abyte1[] = generateKeyBlock();
        byte abyte2[] = new byte[abyte0.length + abyte1.length];
        System.arraycopy(abyte0, 0, abyte2, 0, abyte0.length);
        System.arraycopy(abyte1, 0, abyte2, abyte0.length, abyte1.length);
        abyte2 = asn1.encodeSequence(abyte2);
        return abyte2;
    }

    /**
     * Sets innerMode to 4 or 15 from the identifier, then keeps the following octet string's
     * content as the iv used by mode 13.
     */
    public int parseTrailer(byte src[], int offset)
            throws CryptoException {
        DecodedBlock header = asn1.readHeader(src, offset);
        int i = header.consumed + offset;
        Object oid = asn1.decodeOid(src, i);
        byte abyte2[] = ((DecodedBlock) (oid)).data;
        int consumed = ((DecodedBlock) (oid)).consumed;
        i += consumed;
        if (asn1.compareRegion(abyte2, 0, ConstantBytes.secondaryCipherOid, 2, abyte2.length) == 0)
            innerMode = 4;
        else if (asn1.compareRegion(abyte2, 0, ConstantBytes.primaryCipherOid, 2, abyte2.length) == 0)
            innerMode = 15;
        else
            throw new CryptoException(MessageDecoder.decodeString(""));
        oid = asn1.decodeOctetString(src, i);
        abyte2 = ((DecodedBlock) (oid)).data;
        consumed = ((DecodedBlock) (oid)).consumed;
        i += consumed;
        iv = ((DecodedBlock) (oid)).data;
        return i - offset;
    }

    /**
     * Decrypts the octet string at offset using the state that parseSection left. Modes 4 and 15
     * pass salt and iterations to a cipher set to that mode; mode 13 also passes iv and uses
     * innerMode. Any other mode throws.
     */
    public byte[] decryptSection(byte src[], int offset, byte key[])
            throws CryptoException {
        DecodedBlock tlv = asn1.decodeOctetString(src, offset);
        byte abyte1[] = ((DecodedBlock) (tlv)).data;
        int length = tlv.length;
        Object cc;
        switch (mode){
            case 4:
            case 15:
                DebugLog.logInfo(MessageDecoder.decodeString(""), MessageDecoder.decodeString(""));
                cc = new CryptoCipher();
                ((CryptoCipher) (cc)).setMode(mode);
                abyte1 = ((CryptoCipher) (cc)).tryDecryptWithRounds(abyte1, key, salt, iterations);
                break;

            case 13:
                DebugLog.logInfo(MessageDecoder.decodeString(""), MessageDecoder.decodeString(""));
                cc = new CryptoCipher(iv);
                ((CryptoCipher) (cc)).setMode(innerMode);
                abyte1 = ((CryptoCipher) (cc)).decryptWithRounds(abyte1, key, salt, iterations);
                break;

            default:
                throw new CryptoException(MessageDecoder.decodeString(""));
        }
        return abyte1;
    }

    /**
     * Builds an envelope rather than reading one: the key block with a fresh salt, then the
     * encrypted sign input, all in one sequence. buildKeyBlock must run before encrypt so that the
     * ciphertext uses the salt that is written out.
     */
    public byte[] decryptBlob(byte signature[], byte something[], byte cert[])
            throws CryptoException {
        byte abyte0[] = buildKeyBlock();
        SignedMessage sm = new SignedMessage();
        byte abyte5[] = encrypt(sm.buildSignInput(signature, cert), something);
        byte abyte6[] = new byte[abyte0.length + abyte5.length];
        System.arraycopy(abyte0, 0, abyte6, 0, abyte0.length);
        System.arraycopy(abyte5, 0, abyte6, abyte0.length, abyte5.length);
        abyte6 = asn1.encodeSequence(abyte6);
        return abyte6;
    }

    /**
     * The envelope must start at index 0. After the outer header, parseSection fills the
     * parameters and the ciphertext is read right after them. A null result from decryption
     * becomes a null return.
     */
    public SignedMessage parseBlob(byte src[], byte key[])
            throws CryptoException {
        DecodedBlock header = asn1.readHeader(src, 0);
        int i = header.consumed + 0;
        int consumed = parseSection(src, i);
        i += consumed;
        byte abyte2[] = decryptSection(src, i, key);
        if (abyte2 == null) {
            DebugLog.logInfo(MessageDecoder.decodeString(""), MessageDecoder.decodeString(""));
            return null;
        } else {
            return new SignedMessage(abyte2);
        }
    }

    /**
     * Reads a sequence holding a salt octet string and then an integer iteration count into the
     * fields.
     */
    public int parseKeyParams(byte src[], int offset)
            throws CryptoException {
        DecodedBlock header = asn1.readHeader(src, offset);
        int i = header.consumed + offset;
        Object tlv = asn1.decodeOctetString(src, i);
        salt = ((DecodedBlock) (tlv)).data;
        i += ((DecodedBlock) (tlv)).consumed;
        tlv = asn1.decodeInteger(src, i);
        iterations = ((DecodedBlock) (tlv)).value;
        i += ((DecodedBlock) (tlv)).consumed;
        return i - offset;
    }

    /**
     * Uses a CryptoCipher in its default mode with the current salt and iterations, and wraps the
     * ciphertext as an octet string.
     */
    public byte[] encrypt(byte plaintext[], byte key[])
            throws CryptoException {
        CryptoCipher cfe2 = new CryptoCipher();
        byte tmpbuf[] = cfe2.encryptAndWipe(plaintext, key, salt, iterations);
        return asn1.encodeOctetString(tmpbuf);
    }

    public int getMode() {
        return mode;
    }

    public Asn1Codec asn1;
    /**
     * mode is 4, 13 or 15; innerMode and iv apply only to mode 13; keyDerivation is set only by
     * parseSectionB.
     */
    public int mode;
    public int iterations;
    public byte salt[];
    public int innerMode;
    public byte iv[];
    public int keyDerivation;
}
