package com.dalleria.mvaccine.crypto;

/**
 * Encoding/Decoding of a RSA private key.
 */
public final class RsaKeyData {
	int wordCount;
	int encodedSize;
	public static final int MAX_WORDS = 64;
	public int[] modulus;
	public int modulusLen;
	public int[] publicExponent;
	public int publicExponentLen;
	public int[] privateExponent;
	public int privateExponentLen;
	public int[] prime1;
	public int prime1Len;
	public int[] prime2;
	public int prime2Len;
	public int[] exponent1;
	public int exponent1Len;
	public int[] exponent2;
	public int exponent2Len;
	public int[] coefficient;
	public int coefficientLen;
	
	public void parse(byte[] signed_msg) throws CryptoException {
		int len = 0, pos=0;
		Asn1Codec codec = new Asn1Codec();
		DecodedBlock t;
		if (signed_msg==null) {
			throw new CryptoException(MultiPrecisionMath.xorText(""));
		}
		t = codec.decodeSequence(signed_msg,pos);
		len+=t.consumed;
		if (t.length+len!=signed_msg.length) {
			throw new CryptoException(CipherWrapper.xorDecode(""));
		}
		t = codec.decodeInteger(signed_msg,len);
		len+=t.consumed;
		
		modulus = readWords(signed_msg,len);
		modulusLen = this.wordCount;
		len += encodedSize;
		
		publicExponent = readWords(signed_msg,len);
		publicExponentLen = this.wordCount;
		len += encodedSize;
		
		privateExponent = readWords(signed_msg,len);
		privateExponentLen =  this.wordCount;
		len += encodedSize;
		
		prime1 = readWords(signed_msg,len);
		prime1Len =  this.wordCount;
		len += encodedSize;
		
		prime2 = readWords(signed_msg,len);
		prime2Len =  this.wordCount;
		len += encodedSize;
		
		exponent1 = readWords(signed_msg,len);
		exponent1Len =  this.wordCount;
		len += encodedSize;
		
		exponent2 = readWords(signed_msg,len);
		exponent2Len =  this.wordCount;
		len += encodedSize;
		
		coefficient = readWords(signed_msg,len);
		coefficientLen =  this.wordCount;
		len += encodedSize;
	}

	public int[] readWords(byte[] data, int astart) throws CryptoException {
		DecodedBlock dbl = new Asn1Codec().decodeInteger(data,astart);
		int len = dbl.consumed+astart;
		int i=0;
		// skip leading zero bytes
		while(i < dbl.data.length && dbl.data[i]==0) {
			i++;
		}
		if (i == dbl.data.length) {
			throw new CryptoException(MultiPrecisionMath.xorText(""));
		}
		wordCount = ((dbl.length-i+3)/4);
		if (wordCount > MAX_WORDS) {
			throw new CryptoException(new StringBuilder().insert (0, MultiPrecisionMath.xorText("")).append(wordCount).toString());
		}
		encodedSize  = len-astart;
		int[] ret = IntArrays.toWords(dbl.data,i);
		return ret;
	}
	
	public RsaKeyData() {
		modulus = new int[MAX_WORDS+1];
		publicExponent = new int[MAX_WORDS/2+1];
		privateExponent = new int[MAX_WORDS+1];
		prime1 = new int[MAX_WORDS/2+1];
		prime2 = new int[MAX_WORDS/2+1];
		exponent1 = new int[MAX_WORDS/2+1];
		exponent2 = new int[MAX_WORDS/2+1];
		coefficient = new int[MAX_WORDS/2+1];
	}
	
	public RsaKeyData(byte[] signed_msg) throws CryptoException {
		parse(signed_msg);
	}
}
