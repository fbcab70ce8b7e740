/*
 * Implements RSA with PKCS#1 v1.5 style padding on numbers held as int arrays, least significant
 * word first. Byte data is padded to one byte less than the modulus length, turned into words by
 * toWords, and raised to an exponent by modPow for public keys or modPowCrt for private ones.
 * toBytes then turns the result back into bytes. sign and verify both go through padDigest, which
 * hashes the data with SHA-1, so verify rebuilds the expected block from the message itself.
 * verifyPkcs1 instead hands the whole check to a native routine.
 */
package com.dalleria.mvaccine.crypto;

public final class IntArrays {

    public static final int BLOCK_BYTES = 64;

    // === Util (static) ===

    public static int verifyPkcs1(byte[] data, byte[] signature, byte[] keyData) throws Exception {
        // Parses keyData and maps its label to algorithm id 2 or 20, or 0 if neither string
        // matches, for the native call; a negative result code is thrown with the code appended,
        // any other code is returned.
        MessageText parsed = new MessageText(keyData);
        byte[] digestBytes = parsed.getEncoded();
        String alg = parsed.label;
        int algId = 0;
        if( alg.equals( "" ) )
            algId = 2;
        else if( alg.equals( "" ) )
            algId = 20;
        int rc = KSNative.nativePkcs1Verify(data, data.length, digestBytes,
           digestBytes.length, signature, signature.length, algId);
        if(rc < 0)
            throw new Exception( RecordCodec.decodeString("") + rc);
        return rc;
    }

    // Big-endian bytes -> int words, least significant word first
    public static int[] toWords(byte[] bytes) {
        // Example: bytes 01 02 03 04 05 give n = 2, word 0 = 0x02030405 from the last four bytes
        // and word 1 = 0x01; XOR into the zeroed array acts as OR.
        int n = (bytes.length + 3) / 4;
        int[] result = new int[n];
        for (int i = 0; i < bytes.length; i++) {
            int wordIdx = i >>> 2;
            int byteVal = bytes[bytes.length - i - 1] & 0xFF;
            int shift = (i & 3) * 8;
            result[wordIdx] ^= byteVal << shift;
        }
        return result;
    }

    // Same as toWords(byte[]), ignoring the first firstByte bytes
    public static int[] toWords(byte[] bytes, int firstByte) {
        // Words come from the last bytes.length - firstByte bytes; e.g. 6 bytes with firstByte 2
        // give one word from the last four bytes.
        int n = (bytes.length - firstByte + 3) / 4;
        int[] words = new int[n];
        for (int i = 0; i < bytes.length - firstByte; i++) {
            int wordIdx = i >>> 2;
            int byteVal = bytes[bytes.length - i - 1] & 0xFF;
            int shift = (i & 3) * 8;
            words[wordIdx] ^= byteVal << shift;
        }
        return words;
    }

    // Int words (least significant first) -> big-endian bytes of the given length
    public static byte[] toBytes(int[] words, int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // Byte i from the low end is byte (i mod 4) of word i/4; length must not exceed four
            // times words.length, and a shorter length drops the high bytes.
            bytes[length - i - 1] = (byte) (words[i >>> 2] >>> ((i & 3) << 3) & 0xFF);
        }
        return bytes;
    }

    public int[] checkedModPowCrt(RsaKeyData key, int[] input) throws CryptoException {
        // Rejects inputs with more words than the modulus before the private operation, putting
        // the input length in the message.
        if(input.length > key.modulusLen)
            throw new CryptoException( RecordCodec.decodeString("") + input.length);
        return modPowCrt(key, input);
    }

    public int[] checkedModPow(BigKeyParser key, int[] input) throws CryptoException {
        // Same word-count bound as checkedModPowCrt for a public key; modPow repeats it.
        if(input.length > key.modulusLength)
            throw new CryptoException( RecordCodec.decodeString(""));
        return modPow(key, input);
    }

    // === Sign / encrypt ===

    public byte[] sign(RsaKeyData key, byte[] data) throws CryptoException {
        // The block is padded to keySize - 1 bytes so its value stays below the modulus, and the
        // result is written at the full keySize; e.g. a 128-byte modulus gives a 127-byte padded
        // block and a 128-byte signature.
        int keySize = MultiPrecisionMath.byteLength(key.modulus, key.modulusLen);
        return toBytes(checkedModPowCrt(key, toWords(padDigest(data, keySize - 1))), keySize);
    }

    public byte[] encrypt(BigKeyParser key, byte[] data) throws CryptoException {
        // Same shape as sign but with random non-zero padding and the public exponent, and without
        // the checked wrapper.
        int keySize = MultiPrecisionMath.byteLength(key.modulus, key.modulusLength);
        return toBytes(modPow(key, toWords(padRandom(data, keySize - 1))), keySize);
    }

    // === Encode (PKCS#1 v1.5 padding) ===

    public byte[] padDigest(byte[] digest, int size) throws CryptoException {
        // The input is hashed with SHA-1 here, so callers pass the message itself; the 15 fixed
        // bytes are placed before the 20-byte hash to form the 35-byte tail.
        byte[] oid = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};
        Sha1Digest sha = new Sha1Digest();
        byte[] shaOut = new byte[20];
        sha.update(digest, 0, digest.length);
        sha.finish(shaOut, 0);
        byte[] digestInfo = new byte[oid.length + shaOut.length];
        System.arraycopy(oid, 0, digestInfo, 0, oid.length);
        System.arraycopy(shaOut, 0, digestInfo, oid.length,
           shaOut.length);
        // size must be at least 45 bytes, the 35-byte tail plus 10.
        if(size < digestInfo.length + 10)
            throw new CryptoException(
               RecordCodec.decodeString("") + size);
        // Layout is 0x01, padLen bytes of 0xFF, 0x00, then the 35-byte tail; e.g. size 127 gives
        // padLen 90 and 1 + 90 + 1 + 35 = 127.
        int padLen = size - digestInfo.length - 2;
        byte[] padding = new byte[padLen];
        for (int i = 0; i < padLen; i++)
            padding[i] = (byte)-1;
        byte[] result = new byte[size];
        result[0] = 1;
        System.arraycopy(padding, 0, result, 1, padLen);
        result[1 + padding.length] = 0;
        System.arraycopy(digestInfo, 0, result, padding.length + 1 + 1,
           digestInfo.length);
        return result;
    }

    public byte[] padRandom(byte[] input, int size) throws CryptoException {
        int inputLen = input.length;
        // Requiring ten bytes beyond the input leaves at least eight padding bytes.
        if(inputLen > size - 10)
            throw new CryptoException(
               RecordCodec.decodeString(
                  "") + inputLen + RecordCodec.decodeString("") + size);
        // Layout is 0x02, padLen random bytes, 0x00, then the input; e.g. size 127 with a 20-byte
        // input gives padLen 105.
        int padLen = size - inputLen - 2;
        KeystreamGenerator gen = new KeystreamGenerator(
           (short)1);
        byte[] padding = gen.generate(padLen);
        // padding bytes must be non-zero
        for (int j = 0; j < padLen; j++) {
            if(padding[j] == 0) {
                // A zero byte is replaced by drawing single bytes until one is non-zero, so the
                // 0x00 separator is the first zero after the leading byte.
                do
                    padding[j] = gen.generate(1)[0];
                while(padding[j] == 0);
            }
        }
        byte[] result = new byte[size];
        result[0] = 2;
        System.arraycopy(padding, 0, result, 1, padLen);
        result[1 + padLen] = 0;
        System.arraycopy(input, 0, result, padLen + 1 + 1, inputLen);
        return result;
    }

    // === Decode ===

    public byte[] recover(RsaKeyData key, byte[] signature) throws CryptoException {
        int keySize = MultiPrecisionMath.byteLength(key.modulus
           , key.modulusLen);
        // The signature must be exactly as long as the modulus; the private result is read back at
        // keySize - 1 bytes, dropping the top byte, then unpadded.
        if(keySize != signature.length)
            throw new CryptoException( RecordCodec.decodeString(""));
        int[] input = toWords(signature);
        int[] result = modPowCrt(key, input);
        byte[] resultBytes = toBytes(result, keySize - 1);
        return stripPadding(resultBytes);
    }

    public byte[] stripPadding(byte[] data) throws CryptoException {
        if(data.length < 10)
            throw new CryptoException(
               RecordCodec.decodeString(""));
        int pos;
        // pos marks where the search for the zero separator starts: 1 after a leading 0x02, or 2
        // when the second byte is zero; otherwise the leading byte goes into the exception.
        if(data[0] == 2)
            pos = 1;
        else if(data[1] == 0)
            pos = 2;
        else
            throw new CryptoException(
               RecordCodec.decodeString("") + data[0]);
        // pos moves past the first zero at or after its start; with no zero it ends at data.length
        // and the check below throws. E.g. 02, eight non-zero bytes, 00, then the message leaves
        // pos at 10 and returns the bytes from index 10.
        for (int i = pos; i < data.length; i++)
            if(data[pos++] == 0)
                break;
        if(data[pos - 1] != 0)
            throw new CryptoException(
               RecordCodec.decodeString(""));
        // Rejects a separator found before index 7.
        if(pos < 8)
            throw new CryptoException(
               RecordCodec.decodeString(""));
        byte[] extracted = new byte[data.length - pos];
        System.arraycopy(data, pos, extracted, 0, data.length - pos);
        return extracted;
    }

    // === Verify ===

    public int verify(BigKeyParser key, byte[] data, byte[] sig) throws CryptoException {
        int sigLen = MultiPrecisionMath.byteLength(key.modulus
           , key.modulusLength);
        // sig must match the modulus length; the recovered block, read at sigLen - 1 bytes, is
        // compared with a block freshly padded from data, and compareBytes' result is returned as
        // is, with no exception on mismatch.
        if(sig.length != sigLen)
            throw new CryptoException(
               RecordCodec.decodeString(""));
        int[] sigWords = toWords(sig);
        int[] recovered = checkedModPow(key, sigWords);
        byte[] recoveredBytes = toBytes(recovered, sigLen - 1);
        byte[] expected = padDigest(data, sigLen - 1);
        Asn1Codec asn1 = new Asn1Codec();
        return asn1.compareBytes(recoveredBytes,
           expected);
    }

    // === Modular exponentiation ===

    public int[] modPow(BigKeyParser key, int[] base) throws CryptoException {
        // Each call uses a new MultiPrecisionMath to raise base to key.exponent modulo
        // key.modulus.
        MultiPrecisionMath mpm = new MultiPrecisionMath();
        if(base.length > key.modulusLength)
            throw new CryptoException(
               RecordCodec.decodeString("") + base.length + RecordCodec.decodeString(""
               ) + key.modulusLength);
        return mpm.modPow(base, base.length,
           key.exponent, key.exponent.length, key.modulus,
           key.modulus.length);
    }

    // Private-key operation; uses CRT (m2 + q * ((m1 - m2) * qInv mod p)) when all CRT parts are present
    public int[] modPowCrt(RsaKeyData key, int[] input) throws CryptoException {
        MultiPrecisionMath mpm = new MultiPrecisionMath();
        if(input.length > key.modulusLen)
            throw new CryptoException(
               RecordCodec.decodeString("") + input.length);
        // When any CRT part has zero length, the plain private exponent is used over the full
        // modulus instead.
        if(key.exponent1Len == 0 || key.exponent2Len == 0 || key.coefficientLen == 0) {
            return mpm.modPowSimple(input, key.privateExponent,
               key.modulus);
        }
        int[] inputCopy = new int[input.length];
        System.arraycopy(input, 0, inputCopy, 0, input.length);
        int[] rMod = mpm.reduceModulo(inputCopy, inputCopy.length,
           key.prime1, key.prime1Len);
        int[] m1 = mpm.modPow(rMod, rMod.length,
           key.exponent1, key.exponent1Len, key.prime1, key.prime1Len);
        // The input is copied again so the reduction modulo prime2 starts from the original words.
        System.arraycopy(input, 0, inputCopy, 0, input.length);
        int[] sMod = mpm.reduceModulo(inputCopy, inputCopy.length,
           key.prime2, key.prime2Len);
        int[] m2 = mpm.modPow(sMod, sMod.length,
           key.exponent2, key.exponent2Len, key.prime2, key.prime2Len);
        // m1 + p is formed in mpm.tempBuffer first, so the subtraction takes m1 - m2 as m1 + p -
        // m2 and leaves it in mpm.result. These calls chain through those two buffers, so no other
        // mpm call may run between a call and the line that reads its output.
        int len1 = mpm.addMagnitude(m1, m1.length, key.prime1,
           key.prime1Len);
        int len2 = mpm.subtractMagnitude(mpm.tempBuffer, len1, m2, m2.length);
        int len3;
        // One subtraction of p brings a difference above p back down before the multiplication by
        // the coefficient.
        if(mpm.compareMagnitude(mpm.result, len2, key.prime1, key.prime1Len) > 0)
            len3 = mpm.subtractMagnitude(mpm.result, len2, key.prime1,
               key.prime1Len);
        else
            len3 = len2;
        int[] product = mpm.multiplyMagnitude(mpm.result, len3, key.coefficient,
           key.coefficientLen);
        int[] quotient = mpm.reduceModulo(product, product.length, key.prime1,
           key.prime1Len);
        int[] quotientTimesQ = mpm.multiplyMagnitude(quotient, quotient.length,
           key.prime2, key.prime2Len);
        // The sum m2 + h * q lands in mpm.tempBuffer, and its finalLen words are copied out as the
        // result.
        int finalLen = mpm.addMagnitude(m2, m2.length, quotientTimesQ,
           quotientTimesQ.length);
        int[] output = new int[finalLen];
        System.arraycopy(mpm.tempBuffer, 0, output, 0, finalLen);
        return output;
    }

}
