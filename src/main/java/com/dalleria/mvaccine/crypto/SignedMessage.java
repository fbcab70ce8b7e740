package com.dalleria.mvaccine.crypto;

/**
 * Encoding/Decoding for SignedMessage.
 */
public final class SignedMessage {
	private int iVersion;
	private byte[] tbs;
	private byte[] disgest;
	private byte[] aMissDerBytes;
	public Asn1Codec codec= new Asn1Codec();
	
	/**
	 * Decodes the signed message.
	 */
	public void parse(byte[] signed_msg) throws CryptoException {
		int len = 0, pos=0;
		DecodedBlock t;
		pos += codec.decodeSequence(signed_msg,pos).consumed;
		t = codec.decodeInteger(signed_msg,pos);
		iVersion = t.value;
		pos+=t.consumed;

		t = codec.decodeSequence(signed_msg,pos);
		len = t.length + t.consumed;
		if (len > signed_msg.length - pos) {
			throw new CryptoException(SignedMessage.xorDecode(""));
		}
		tbs = new byte[len];
		System.arraycopy(signed_msg,pos,tbs,0,len);
		pos+=len;

		t = codec.decodeOctetString(signed_msg,pos);
		disgest = t.data;
		pos+=t.consumed;

		if (signed_msg.length < 20) {
			throw new CryptoException(SignedMessage.xorDecode(""));
		}
		aMissDerBytes = new byte[20];
		System.arraycopy(signed_msg,signed_msg.length-20,aMissDerBytes,0,20);
	}

	public byte[] getTbs() {
		return tbs;
	}
	/**
	 * Builds a DER SEQUENCE of the version, the R constant, authData as
	 * OCTET STRING and, if sk is given, the M constant followed by sk.
	 * @param authData
	 * @param sk
	 * @return
	 */
	public byte[] buildSignInput(byte[] authData,byte[] sk) {
		byte[] signerInfos = null;
		byte[] bytesTemp = null;
		int iPos = 0;

			bytesTemp = codec.encodeInteger(0);
			signerInfos = new byte[bytesTemp.length + 
			                       ConstantBytes.keyRUpper.length + 
			                       codec.encodeOctetString(authData).length + 
			                       (ConstantBytes.keyMUpper.length* ((sk!=null) ? 1 : 0)) + 
			                       ((sk!=null) ? sk.length : 0)];
			
			System.arraycopy(bytesTemp,0,signerInfos,0,bytesTemp.length); iPos += bytesTemp.length;
			System.arraycopy(ConstantBytes.keyRUpper,0,signerInfos,bytesTemp.length,ConstantBytes.keyRUpper.length); iPos += ConstantBytes.keyRUpper.length;
			bytesTemp = codec.encodeOctetString(authData);
			System.arraycopy(bytesTemp,0,signerInfos,iPos,bytesTemp.length); iPos += bytesTemp.length;

			if (sk!=null) {
				System.arraycopy(ConstantBytes.keyMUpper,0,signerInfos,iPos,ConstantBytes.keyMUpper.length); iPos += ConstantBytes.keyMUpper.length;
				System.arraycopy(sk,0,signerInfos,iPos,sk.length); iPos += sk.length; 
			}
			
			return codec.encodeSequence(signerInfos);
	}
	/** Returns the decoded OCTET STRING content. */
	public byte[] getSignature() {
		return disgest;
	}

	public int getVersion() {
		return iVersion;
	}

	public byte[] getTrailer() {
		return aMissDerBytes;
	}
	
	public SignedMessage() {
		
	}

	public SignedMessage(byte[] ba) throws CryptoException {
		parse(ba);
	}
	
	public SignedMessage(byte[] authData,byte[] sk) throws CryptoException {
		@SuppressWarnings("unused")
		byte[] sign_input = buildSignInput(authData,sk);
	}

	public static String xorDecode (String s)
	{
		int ret;

		ret = (s).length();

		char[] newarray = new char[ret];

		// decode from the end, alternating the two xor keys
		int i = ret - 1;
		while (i >= 0)
		{
			newarray[i] = (char) (s.charAt(i) ^ 0x56);
			i--;
			if (i < 0) {
				break;
			}
			newarray[i] = (char) (s.charAt(i) ^ 0x42);
			i--;
		}

		return new String(newarray);
	}
}
