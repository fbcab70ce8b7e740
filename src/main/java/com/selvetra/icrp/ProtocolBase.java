/*
 * Builds and parses ICRP messages. An 8-digit number becomes a SEED key, an IV and a 32-byte
 * identifier through SHA-256, headers are assembled and read, and response bodies are decrypted
 * and split into length-prefixed items. Export state is shared between calls: the S1 makeRequest
 * stores the identifier, IV and key, and the S2 makeRequest needs them, so S1 must come first on
 * the same instance.
 */
package com.selvetra.icrp;

import com.selvetra.ks.KSException;
import com.selvetra.ks.KSSeed;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Hashtable;

/**
 * ICRP(인증서 복사) 메시지 형식.
 *
 * 헤더 44 바이트: 타입 2 (ASCII "R1","R2","S1","S2") + 본문 길이 10 (ASCII 10진수) + 인증번호 식별값 32.
 * 요청 본문: R1/R2 = clientInfo; S1 = 없음;
 *   S2 = [u8 타입][u16 길이][clientInfo][u16 길이][인증서 이름][u16 길이][DN][SEED 암호화한 index].
 * 응답 본문: 코드 5 (ASCII) + [u16 길이][메시지 UTF-8] + (SC201/SC203) SEED 암호화한 index.
 * index: [u32 길이][데이터] 의 반복 (인증서, 키[, KM 인증서, KM 키]).
 * 인증번호(8자리)에서 SEED 키/IV = SHA-256(번호)의 앞/뒤 16 바이트, 식별값 = SHA-256(키||IV).
 */
public abstract class ProtocolBase {

	protected boolean signMode = false;

	private byte[] exportId = null;
	private byte[] exportIv = null;
	private byte[] exportKey = null;

	private static byte[] sha256(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	Hashtable getSeedData() {
		// nextInt gives 0 to 99,999,999 and %08d pads it, so 4521 becomes "00004521", always 8
		// digits.
		int number = new SecureRandom().nextInt(100000000);
		return seedData(String.format("%08d", number));
	}

	/** 인증번호에서 SEED 키와 IV를 만든다 */
	static Hashtable seedData(String number) {
		byte[] hash = sha256(number.getBytes());
		byte[] key = new byte[16];
		byte[] iv = new byte[16];
		System.arraycopy(hash, 0, key, 0, 16);
		System.arraycopy(hash, 16, iv, 0, 16);
		Hashtable data = new Hashtable();
		data.put("USERRANDOMVALUE", number);
		data.put("SEED_SECRETKEY", key);
		data.put("SEED_IV", iv);
		return data;
	}

	byte[] getRandomValue(Hashtable seedData) {
		byte[] key = (byte[]) seedData.get("SEED_SECRETKEY");
		byte[] iv = (byte[]) seedData.get("SEED_IV");
		// SHA-256 gives 32 bytes, exactly the identifier length that header requires.
		return sha256(makeBytes(key, iv));
	}

	private static byte[] makeBytes(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) out.write(part, 0, part.length);
		return out.toByteArray();
	}

	private static byte[] u16(int n) {
		// Big-endian two bytes; values above 65535 lose their high bits, so 70000 is encoded as
		// 4464.
		return new byte[] { (byte) (n >> 8), (byte) n };
	}

	private static byte[] header(String type, int length, byte[] id) throws KSICRProtocolException {
		// An identifier of any length other than 32 is rejected before anything is built.
		if (id == null || id.length != 32) throw new KSICRProtocolException();
		// 2 type bytes plus 10 length digits plus 32 identifier bytes give the 44-byte header;
		// length 300 is written as "0000000300".
		return makeBytes(type.getBytes(), String.format("%010d", length).getBytes(), id);
	}

	String pickType(byte[] header) {
		return new String(header, 0, 2);
	}

	int pickLength(byte[] header) throws KSICRProtocolException {
		try {
			// parseInt accepts a sign, so the negative check is needed; ten digits over
			// Integer.MAX_VALUE raise NumberFormatException, which is mapped to the protocol
			// exception.
			int length = Integer.parseInt(new String(header, 2, 10));
			if (length < 0) throw new KSICRProtocolException();
			return length;
		} catch (NumberFormatException e) {
			throw new KSICRProtocolException();
		}
	}

	String pickCode(byte[] body) {
		return new String(body, 0, 5);
	}

	private int dataOffset(byte[] body) {
		// Skips the 5-byte code and the 2-byte message length; a message length of 12 puts the
		// data at offset 19.
		return 7 + ((body[5] & 0xff) << 8 | (body[6] & 0xff));
	}

	String pickMessage(byte[] body) {
		try {
			// A bad range or encoding is caught and yields an empty string instead of an
			// exception.
			return new String(body, 7, dataOffset(body) - 7, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	byte[] decrypt(byte[] body, byte[] iv, byte[] key) throws KSICRProtocolException, KSException {
		int offset = dataOffset(body);
		// A body with nothing after the message has no encrypted part and is rejected.
		if (body.length <= offset) throw new KSICRProtocolException();
		byte[] enc = new byte[body.length - offset];
		System.arraycopy(body, offset, enc, 0, enc.length);
		byte[] dec = new KSSeed().CBCDecrypt(enc, iv, key);
		// Only the last byte is read as the pad count; byte 4 strips four bytes, and a byte of
		// 0x80 or above is negative and fails the check.
		int pad = dec[dec.length - 1];
		if (pad < 1 || pad > 16) throw new KSException(-506);
		byte[] result = new byte[dec.length - pad];
		System.arraycopy(dec, 0, result, 0, result.length);
		return result;
	}

	/** index의 n번째 항목, 없으면 null */
	private byte[] pickItem(byte[] index, int n) {
		int offset = 0;
		// The walk stops when fewer than 4 bytes remain; for [0,0,0,2,a,b,0,0,0,1,c], n=1 reaches
		// offset 6, reads length 1 and returns [c].
		for (int i = 0; offset + 4 <= index.length; i++) {
			int length = (index[offset] & 0xff) << 24 | (index[offset + 1] & 0xff) << 16 | (index[offset + 2] & 0xff) << 8 | (index[offset + 3] & 0xff);
			if (i == n) {
				byte[] item = new byte[length];
				System.arraycopy(index, offset + 4, item, 0, length);
				return item;
			}
			offset += 4 + length;
		}
		return null;
	}

	byte[] pickCert(byte[] body) {
		return pickItem(body, 0);
	}

	byte[] pickKey(byte[] body) {
		return pickItem(body, 1);
	}

	byte[] pickKmCert(byte[] body) {
		return pickItem(body, 2);
	}

	byte[] pickKmKey(byte[] body) {
		return pickItem(body, 3);
	}

	byte[] makeIndex(byte[]... items) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] item : items) {
			// A null item is written as length 0, so pickItem later returns an empty array, not
			// null.
			int n = item == null ? 0 : item.length;
			// write(int) keeps the low 8 bits, so these shifts give the length in big-endian
			// order.
			out.write(n >> 24);
			out.write(n >> 16);
			out.write(n >> 8);
			out.write(n);
			if (item != null) out.write(item, 0, n);
		}
		return out.toByteArray();
	}

	/** R1, R2: 인증번호 식별값과 clientInfo */
	byte[] makeRequest(String type, byte[] random, byte[] clientInfo) throws KSICRProtocolException {
		return makeBytes(header(type, clientInfo.length, random), clientInfo);
	}

	/** S1: 사용자가 입력한 인증번호(keyData)로 보내기를 시작한다; index = SEED IV, 키 */
	byte[] makeRequest(String type, String keyData, byte[] index) throws KSICRProtocolException, KSException {
		// The index must hold the IV first and then the key.
		exportIv = pickItem(index, 0);
		exportKey = pickItem(index, 1);
		if (keyData == null || exportIv == null || exportKey == null) throw new KSICRProtocolException();
		// Derives the identifier from the typed number the same way getRandomValue does for a
		// generated one, so both sides reach the same value.
		exportId = getRandomValue(seedData(keyData));
		// An S1 message is a header alone, with a body length of 0.
		return header(type, 0, exportId);
	}

	/** S2: 인증서와 키(index)를 S1의 SEED 키로 암호화해 보낸다 */
	byte[] makeRequest(String type, String certName, byte[] clientInfo, int certType, byte[] dn, byte[] index) throws KSICRProtocolException, KSException {
		// Fails unless an S1 request on this instance has stored the identifier, IV and key.
		if (exportId == null) throw new KSICRProtocolException();
		byte[] name = certName.getBytes();
		byte[] body = makeBytes(new byte[] { (byte) certType }, u16(clientInfo.length), clientInfo, u16(name.length), name,
				u16(dn.length), dn, new KSSeed().CBCEncrypt(index, exportIv, exportKey));
		return makeBytes(header(type, body.length, exportId), body);
	}
}
