/*
 * Adds secret-strength checks and file-level operations on top of EnvelopeCodec. verify and
 * decrypt parse an envelope with a given key, and decrypt keeps the parsed message for getResult.
 * verifyEnvelope first screens the new secret through the check chain. It then opens the file's
 * envelope with the old key, re-encrypts the content under the new secret with a fresh salt and
 * overwrites the file.
 */
package com.dalleria.mvaccine.crypto;

import java.io.IOException;

public final class EnvelopeValidator extends EnvelopeCodec {
    static final String EMPTY = "";
    static final String BLANK = "";
    static final String SYSTEM_PROPERTY = System.getProperty(Asn1Codec.xorDecode(""));
    SignedMessage keyBlock;
    SignedMessage lastResult = null;

    // Rejects weak secrets: uniform, sequential, paired, missing character classes or repeated digits.
    private int validateStructure(byte[] data, int len) {
        if(checkUniform(data, len) < 0)
            return -401;
        if(checkSequence(data, len) < 0)
            return -402;
        if(checkPairs(data, len) < 0)
            return -403;
        if(checkCounts(data, len) < 0)
            return -404;
        if(checkRepeatedDigits(data, len) < 0)
            return -405;
        return 1;
    }

    /**
     * Returns 0 when the file's envelope opens with the key, or -102 when decryption gives null.
     */
    public int verifyFile(String s, byte abyte0[])
        throws CryptoException, IOException
    {
        if(parseBlob(FileUtils.readFile(s + StringDecoder.decodeString("")), abyte0) == null)
            return -102;
        return 0;
    }

    /**
     * Requires at least one ASCII digit and at least one ASCII letter of either case, so "abc"
     * gives -1 and "123" gives -2.
     */
    private int checkCounts(byte[] data, int len) {
        int digits = countDigits(data, len);
        int upper = countUppercase(data, len);
        int lower = countLowercase(data, len);
        if(digits == 0)
            return -1;
        if(upper == 0 && lower == 0)
            return -2;
        return 1;
    }

    private int countLowercase(byte[] data, int len) {
        int count = 0;
        for(int i = 0; i < len; i++)
            if(data[i] >= 97 && data[i] <= 122)
                count++;
        return count;
    }

    public byte[] decryptString(byte abyte0[], String s1)
        throws CryptoException
    {
        return decrypt(abyte0, s1.getBytes());
    }

    /**
     * Returns a -40x code when the new secret fails screening, before the file is read; -102 when
     * the old key does not open the envelope; 0 after the file is overwritten. A failed write
     * throws IOException with the path.
     */
    public int verifyEnvelope(String s, byte abyte0[], byte abyte1[])
        throws CryptoException, IOException
    {
        int result = validateStructure(abyte1, abyte1.length);
        if(result < 0)
            return result;
        s = s + StringDecoder.decodeString("");
        byte abyte2[] = FileUtils.readFile(s);
        DebugLog.logBytes(Asn1Codec.xorDecode(""), abyte2);
        if((abyte2 = decryptEnvelope(abyte2, abyte0, abyte1)) != null) {
            DebugLog.logDebug(StringDecoder.decodeString("") + s + Asn1Codec.xorDecode(""));
            // The false flag truncates the file, so the re-encrypted envelope replaces the one
            // that was read.
            if(!FileUtils.writeFile(s, abyte2, false))
                throw new IOException(s);
            return 0;
        } else {
            DebugLog.logDebug(StringDecoder.decodeString(""));
            return -102;
        }
    }

    /**
     * Returns -1 when every byte is one less than the byte before it, with '0' followed by '9'
     * counted as a step, so "3210987" is rejected.
     */
    private int checkDescending(byte[] data, int len) {
        for(int i = 1; i < len; i++)
        {
            if(data[i] == 57 && data[i - 1] == 48)
                continue;
            if(data[i] != data[i - 1] - 1)
                return 1;
        }

        return -1;
    }

    private int checkSequence(byte[] data, int len) {
        if(checkAscending(data, len) < 0)
            return -1;
        if(checkDescending(data, len) < 0)
            return -1;
        return 1;
    }

    /**
     * On success the parsed message is kept in lastResult for getResult; a failed parse leaves the
     * previous lastResult in place.
     */
    public byte[] decrypt(byte abyte0[], byte abyte1[])
        throws CryptoException
    {
        SignedMessage signedmessage = parseBlob(abyte0, abyte1);
        if(signedmessage == null) {
            return null;
        } else {
            lastResult = signedmessage;
            return signedmessage.getSignature();
        }
    }

    private int countUppercase(byte[] data, int len) {
        int count = 0;
        for(int i = 0; i < len; i++)
            if(data[i] >= 65 && data[i] <= 90)
                count++;
        return count;
    }

    /**
     * A one-byte secret, or one made of a single repeated byte such as "aaaa", returns -1.
     */
    private int checkUniform(byte[] data, int len) {
        byte first = data[0];
        for(int i = 1; i < len; i++)
            if(data[i] != first)
                return 1;
        return -1;
    }

    public SignedMessage getResult()
        throws CryptoException
    {
        SignedMessage signedmessage = lastResult;
        if(signedmessage == null)
            throw new CryptoException(Asn1Codec.xorDecode(""));
        else
            return signedmessage;
    }

    /**
     * Counts adjacent equal digit pairs, overlapping ones included: "1111" has 3 and "11a22b33"
     * has 3, so both are rejected, while "1112" has 2 and passes.
     */
    private int checkRepeatedDigits(byte[] data, int len) {
        DebugLog.logDebug(Asn1Codec.xorDecode("") + data.length + StringDecoder.decodeString("") + len + Asn1Codec.xorDecode(""));
        int pairs = 0;
        for(int i = 0; i < len - 1; i++)
            if(data[i] >= 48 && data[i] <= 57 && data[i + 1] >= 48 && data[i + 1] <= 57 && data[i] == data[i + 1])
                pairs++;
        if(pairs > 2)
            return -1;
        else
            return 1;
    }

    private int countDigits(byte[] data, int len) {
        int count = 0;
        for(int i = 0; i < len; i++)
            if(data[i] >= 48 && data[i] <= 57)
                count++;
        return count;
    }

    public int verify(byte abyte0[], String s1)
        throws CryptoException
    {
        if(parseBlob(abyte0, s1.getBytes()) == null)
            return -102;
        return 0;
    }

    /**
     * Opens the envelope with the old key, then decryptBlob builds a new envelope from the same
     * signature and trailer, encrypted with the new secret.
     */
    private byte[] decryptEnvelope(byte[] data, byte[] key, byte[] signature)
        throws CryptoException, IOException
    {
        SignedMessage message = parseBlob(data, key);
        if(message == null) {
            return null;
        } else {
            byte abyte3[] = decryptBlob(message.getSignature(), signature, message.getTrailer());
            return abyte3;
        }
    }

    /**
     * Only even lengths are checked. The secret is rejected when every position pair holds two
     * equal bytes, such as "aabb"; "abab" passes.
     */
    private int checkPairs(byte[] data, int len) {
        if(len % 2 != 0)
            return 1;
        for(int i = 0; i < len; i += 2)
            if(data[i] != data[i + 1])
                return 1;
        return -1;
    }

    // Ascending digit runs may wrap from '9' to '0'.
    private int checkAscending(byte[] data, int len) {
        for(int i = 1; i < len; i++)
        {
            if(data[i] == 48 && data[i - 1] == 57)
                continue;
            if(data[i] != data[i - 1] + 1)
                return 1;
        }

        return -1;
    }

    /**
     * Returns -1 when any byte is not an ASCII digit or letter, because the three class counts
     * then add up to less than len.
     */
    private int checkCharClasses(byte[] data, int len) {
        int typeSum = countDigits(data, len) + countUppercase(data, len) + countLowercase(data, len);
        if(typeSum != len)
            return -1;
        else
            return 1;
    }
}
