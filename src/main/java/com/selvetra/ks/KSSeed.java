package com.selvetra.ks;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.DefaultBufferedBlockCipher;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * SEED-128 CBC (Bouncy Castle SEEDEngine)
 */
public class KSSeed {

	/** 암호화: 1~16 바이트 패딩(값 = 패딩 길이)을 붙여 암호화 */
	public byte[] CBCEncrypt(byte[] data, byte[] iv, byte[] key) throws KSException {
		int pad = 16 - data.length % 16;
		byte[] in = new byte[data.length + pad];
		System.arraycopy(data, 0, in, 0, data.length);
		for (int i = data.length; i < in.length; i++) in[i] = (byte) pad;
		return run(true, in, iv, key);
	}

	/** 복호화: 패딩은 지우지 않음 */
	public byte[] CBCDecrypt(byte[] data, byte[] iv, byte[] key) throws KSException {
		return run(false, data, iv, key);
	}

	private byte[] run(boolean encrypt, byte[] data, byte[] iv, byte[] key) throws KSException {
		try {
			BufferedBlockCipher cipher = new DefaultBufferedBlockCipher(CBCBlockCipher.newInstance(new SEEDEngine()));
			cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
			byte[] out = new byte[cipher.getOutputSize(data.length)];
			int n = cipher.processBytes(data, 0, data.length, out, 0);
			cipher.doFinal(out, n);
			return out;
		} catch (Exception e) {
			throw new KSException(e.toString());
		}
	}
}
