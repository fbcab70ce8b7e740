package com.selvetra.ks;

import com.dalleria.mvaccine.crypto.AesCipher;
import com.dalleria.mvaccine.crypto.CryptoException;

/**
 * SEED-128 CBC (암호 라이브러리의 AesCipher: SEED-CBC, 패딩 없음)
 */
public class KSSeed {

	private final AesCipher cipher = new AesCipher();

	/** 암호화: 1~16 바이트 패딩(값 = 패딩 길이)을 붙여 암호화 */
	public byte[] CBCEncrypt(byte[] data, byte[] iv, byte[] key) throws KSException {
		int pad = 16 - data.length % 16;
		byte[] in = new byte[data.length + pad];
		System.arraycopy(data, 0, in, 0, data.length);
		for (int i = data.length; i < in.length; i++) in[i] = (byte) pad;
		try {
			return cipher.encrypt(in, iv, key);
		} catch (CryptoException e) {
			throw new KSException(e.getMessage());
		}
	}

	/** 복호화: 패딩은 지우지 않음 */
	public byte[] CBCDecrypt(byte[] data, byte[] iv, byte[] key) throws KSException {
		try {
			return cipher.decrypt(data, iv, key);
		} catch (CryptoException e) {
			throw new KSException(e.getMessage());
		}
	}
}
