/*
 * Stand-in for the product's native library behind com.selvetra.ks.KSNative (QR payload decryption,
 * qrdecrypt). The library, its key and its algorithm can't be had, so real QR codes can't be read;
 * this stand-in reads the QR format of its own that the relay stand-in QrRelayServer writes:
 * SEED-CBC (zero IV, PKCS#7 padding) under the stand-in key QR_KEY.
 */
package com.selvetra.ks;

import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class KSNative {

	/** The stand-in's QR key (QrRelayServer encrypts with it). */
	public static final byte[] QR_KEY = "stand-in QR key!".getBytes();

	private static KSNative instance = new KSNative();

	public static KSNative getInstance() {
		return instance;
	}

	/** @return the plaintext length written to out, or a negative number on failure */
	public int qrdecrypt(byte[] out, byte[] in, int len) {
		try {
			PaddedBufferedBlockCipher c = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SEEDEngine()));
			c.init(false, new ParametersWithIV(new KeyParameter(QR_KEY), new byte[16]));
			byte[] plain = new byte[c.getOutputSize(len)];
			int n = c.processBytes(in, 0, len, plain, 0);
			n += c.doFinal(plain, n);
			System.arraycopy(plain, 0, out, 0, n);
			return n;
		} catch (Exception e) {
			return -1;
		}
	}
}
