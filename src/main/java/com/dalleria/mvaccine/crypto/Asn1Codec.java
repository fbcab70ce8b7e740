package com.dalleria.mvaccine.crypto;

public final class Asn1Codec {
	
	public static final byte TAG_SEQUENCE=0x30;
	public static final byte TAG_OID = 0x06;
	public static final byte TAG_SET = 0x31;
	public static final byte TAG_BOOLEAN=0x01;
	public static final byte TAG_IA5_STRING=0x16;
	public static final byte TAG_OCTET_STRING=0x04;
	public static final byte TAG_PRINTABLE_STRING=0x13;
	public static final byte TAG_CONTEXT_0 = (byte)0xA0;
	public static final byte TAG_NULL=0x05;
	public static final byte TAG_BIT_STRING=0x03;
	public static final byte TAG_INTEGER=0x02;
	public static final byte TAG_GENERALIZED_TIME=0x18;
	public static final byte TAG_UTC_TIME =0x17;
	public static final byte TAG_UTF8_STRING=0x0C;
	
	public Asn1Codec() {
		
	}

	private void ensureAvailable(byte[] data, int pos, int count) throws CryptoException {
		if (data == null || pos < 0 || count < 0 || pos > data.length - count) {
			throw new CryptoException(SignedMessage.xorDecode(""));
		}
	}

	private DecodedBlock decodeLengthChecked(byte[] data, int pos) throws CryptoException {
		ensureAvailable(data, pos, 1);
		int u = unsigned(data[pos]);
		ensureAvailable(data, pos, (u < 0x80) ? 1 : ((u == 0x81) ? 2 : 3));
		return decodeLength(data, pos);
	}

	public DecodedBlock decodeLength(byte[] data, int astart) {
		DecodedBlock t = new DecodedBlock();
		int pos = astart;
		int u = unsigned(data[pos]);
		if (u<0x80) {
			t.length = unsigned(data[pos]);
			pos++;
		} else if (u == 0x81) {
			pos++;
			t.length = unsigned(data[pos]);
			pos++;
		} else { 
			pos++;
			t.length = unsigned(data[pos])*256;
			pos++;
			t.length += unsigned(data[pos]);
			pos++;
		}
		t.consumed = pos-astart;
		return t;
	}

	public DecodedBlock encodeLength(int a) {
		DecodedBlock t = new DecodedBlock();
		if ((a>=0x80) && (a<0x100)) {
			t.length = 2;
			t.data = new byte[t.length];
			t.data[0] = (byte)0x81;
			t.data[1] = (byte)(a%256);
		} else if (a>=0x100) {
			t.length = 3;
			t.data = new byte[t.length];
			t.data[0] = (byte)0x82;
			t.data[1] = (byte)(a/256);
			t.data[2] = (byte)(a%256);
		}	else {
			t.length = 1;
			t.data = new byte[t.length];
			t.data[0]=(byte)(a%256);
		}
		return t;
	}

	public DecodedBlock decodeOid(byte[] data, int astart) throws CryptoException {
		int pos = astart;
		DecodedBlock t;

		ensureAvailable(data, pos, 1);
		if (data[pos]!=TAG_OID) {
			throw new CryptoException(SignedMessage.xorDecode(""));
		}
		pos++;
		t = decodeLengthChecked(data,pos);
		pos+=t.consumed;
		ensureAvailable(data, pos, t.length);
		t.data = new byte[t.length];
		System.arraycopy(data,pos,t.data,0,t.length);
		pos+=t.length;
		t.consumed = pos-astart;
		return t;
	}
	
	public DecodedBlock decodeBoolean(byte[] data, int astart) throws CryptoException {
		int pos = astart;
		DecodedBlock t;
		t = new DecodedBlock();
		ensureAvailable(data, pos, 3);
		if (data[pos]!=TAG_BOOLEAN) {
			throw new CryptoException(SignedMessage.xorDecode(""));
		}
		pos++;
		// the length byte must be exactly 1
		if (data[pos]!=1) {
			throw new CryptoException(MultiPrecisionMath.xorText(""));
		}
		pos++;
		t.valid = (data[pos] != 0);
		pos++;
		t.consumed = pos-astart;
		return t;
	}

	public DecodedBlock decodeInteger(byte[] data, int astart) throws CryptoException {
		DecodedBlock t;
		int pos=astart;
		ensureAvailable(data, pos, 1);
		if (data[pos]!=TAG_INTEGER) {
			throw new CryptoException(SignedMessage.xorDecode(""));
		}
		pos++;
		t = decodeLengthChecked(data,pos);
		pos+=t.consumed;
		ensureAvailable(data, pos, t.length);
		t.data = new byte[t.length];
		System.arraycopy(data, pos, t.data, 0 , t.length);

		for(int i=1;i<=t.length;i++) {
			t.value += (data[pos++] & 0xff) << 8*(t.length-i);
		}
		t.consumed = pos-astart;
		return t;
	}

	public byte[] encodeInteger(int a) {
		byte[] t = FileUtils.intToBytes(a);
		byte[] answer;
		int i;
		answer=new byte[]{2, 1, 0};

		if (a==0) {
			return answer;
		}
		for(i=0;i<4;i++) {
			if (t[i]!=0) {
				break;
			}
		}
		if ((a>0) && ((t[i]&0x80)!=0)) {
			i--;
		}
		answer = new byte[6-i];
		answer[0] = 2;
		answer[1] = (byte)(4-i);
		System.arraycopy(t,i,answer,2,4-i);

		return answer;
	}

	public DecodedBlock decodeOctetString(byte[] data, int astart) throws CryptoException {
		DecodedBlock t;

		int pos=astart;
		ensureAvailable(data, pos, 1);
		if (data[pos]!=TAG_OCTET_STRING) {
			throw new CryptoException(MultiPrecisionMath.xorText(""));
		}
		pos++;
		t = decodeLengthChecked(data,pos);
		pos+=t.consumed;

		ensureAvailable(data, pos, t.length);
		t.data = new byte[t.length];
		System.arraycopy(data, pos, t.data, 0 , t.length);
		pos+=t.length;
		t.consumed = pos-astart;
		return t;
	}

	public byte[] encodeOctetString(byte[] a) {
		return encodeTagged(TAG_OCTET_STRING,a);
	}

	public byte[] encodeSetOf(byte[] data) {
		return encodeTagged(TAG_SET,data);
	}

	public int compareRegion (byte[] a, int a_start, byte[] b, int b_start, int len) {
		for (int i=0;i<len;i++)	{
			if (a[a_start+i]!= b[b_start+i]) {
				return i+1;
			}
		}
		return 0;
	}

	public DecodedBlock decodeSequence(byte[] data, int astart) throws CryptoException {
		int pos;
		DecodedBlock t;
		pos = astart;
		ensureAvailable(data, pos, 1);
		if (data[pos]!=TAG_SEQUENCE) {
			throw new CryptoException(MultiPrecisionMath.xorText(""));
		}
		pos++;

		t = decodeLengthChecked(data,pos);
		t.consumed ++;
		return t;
	}

	public int compareBytes(byte[] a, byte[] b) {
		if (a.length != b.length) {
			return (a.length-b.length);
		}
		for (int i=0;i<a.length;i++) {
			if (a[i] != b[i]) {
				return i+1;
			}
		}
		return 0;
	}

	public DecodedBlock readHeader(byte[] data, int astart) throws CryptoException {
		ensureAvailable(data, astart, 1);
		DecodedBlock t = decodeLengthChecked(data, astart+1);
		t.consumed ++;
		return t;
	}

	public DecodedBlock readPrimitive(byte[] data, int astart) throws CryptoException {
		DecodedBlock t = readHeader(data, astart);
		ensureAvailable(data, astart+t.consumed, t.length);
		t.data = new byte[t.length];
		System.arraycopy(data, astart+t.consumed, t.data, 0, t.length);
		t.consumed += t.length;
		return t;
	}

	public DecodedBlock decodeSet(byte[] data, int astart) throws CryptoException {
		DecodedBlock t;
		int pos;
		pos = astart;
		ensureAvailable(data, pos, 1);
		if (data[pos] != TAG_SET) {
			throw new CryptoException(SignedMessage.xorDecode(""));
		}
		pos++;
		t = decodeLengthChecked(data, pos);
		t.consumed ++;
		return t;
	}

	public byte[] encodeTagged(byte tag, byte[] src,int srclen) {
		byte[] ret;
		int fix = 2;
		if ((srclen>=0x80) && (srclen<0x100)) {
			fix = 3;
			ret = new byte[fix+srclen];
			ret[0] = tag;
			ret[1] = (byte)0x81;
			ret[2] = (byte)(srclen%256);
		} else if (srclen>=0x100) {
			fix = 4;
			ret = new byte[fix+srclen];
			ret[0] = tag;
			ret[1] = (byte)0x82;
			ret[2] = (byte)(srclen/256);
			ret[3] = (byte)(srclen%256);
		} else {
			fix = 2;
			ret = new byte[fix+srclen];
			ret[0] = tag;
			ret[1] = (byte)(srclen%256);
		}
		System.arraycopy(src,0,ret,fix,srclen);
		return ret;
	}

	public byte[] encodeContextConstructed(byte[] data, byte aVal) {
		return encodeTagged((byte)(aVal+0xA0),data);
	}

	public byte[] encodeContextPrimitive(byte[] data, byte aVal) {
		return encodeTagged((byte)(aVal+0x80),data);
	}

	public byte[] encodeSequence(byte[] data) {
		return encodeTagged((byte)TAG_SEQUENCE,data);
	}

	public byte[] encodeTagged(byte tag, byte[] data) {
		return encodeTagged(tag,data,data.length);
	}

	public int unsigned(byte a) {
		int ret = a;
		if (ret>=0) return ret;
		ret+=256;
		return ret;
	}

	public DecodedBlock decodeBitString(byte[] data, int astart) throws CryptoException {
		int pos = astart;
		ensureAvailable(data, pos, 1);
		if (data[pos]!=TAG_BIT_STRING) {
			throw new CryptoException(SignedMessage.xorDecode(""));
		}
		pos++;
		DecodedBlock t;
		t = decodeLengthChecked(data,pos);
		pos+=t.consumed;
		ensureAvailable(data, pos, t.length);
		if (t.length < 1) {
			throw new CryptoException(SignedMessage.xorDecode(""));
		}
		t.count = data[pos];
		pos++;
		t.length--;
		t.data = new byte[t.length];

		System.arraycopy(data, pos, t.data, 0 , t.length);
		pos+=t.length;
		t.consumed = pos-astart;
		return t;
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
			newarray[i] = (char) (s.charAt(i) ^ 0x4b);
			i--;
			if (i < 0) {
				break;
			}
			newarray[i] = (char) (s.charAt(i) ^ 0x0c);
			i--;
		}

		return new String(newarray);
	}

	public DecodedBlock decodeIA5String(byte[] data, int astart) throws CryptoException {
		int pos;
		DecodedBlock t;
		pos = astart;
		ensureAvailable(data, pos, 1);
		if (data[pos]!=TAG_IA5_STRING) {
			throw new CryptoException(MultiPrecisionMath.xorText(""));
		}
		pos++;
		t = decodeLengthChecked(data,pos);
		pos+= t.consumed;
		ensureAvailable(data, pos, t.length);
		t.data = new byte[t.length];
		System.arraycopy(data, pos, t.data, 0 , t.length);

		pos +=t.length;
		t.consumed = pos-astart;
		return t;
	}
	/**
	 * Decode CONTEXT IMPLICIT data.
	 * Returns the length and stores the context number in flags.
	 * Throws if the CONTEXT tag is not present.
	 */
	public DecodedBlock decodeContext(byte[] data, int astart) throws CryptoException {
		int pos;
		DecodedBlock t;

		pos = astart;
		ensureAvailable(data, pos, 1);
		int irgendwas= data[pos]&0xFF;

		pos++;
		if ((irgendwas>>>6)!=2) {
			throw new CryptoException(MultiPrecisionMath.xorText(""));
		}
		if ((irgendwas>>>5)==4) {
			irgendwas-=0x80;
		} else {
			irgendwas -=0xa0;
		}
		t = decodeLengthChecked(data,pos);
		pos+= t.consumed;
		t.flags = irgendwas;
		t.consumed = pos-astart;
		return t;
	}
}
