/*
 * Stand-in for the product's native library behind com.selvetra.ks.KSNative (QR payload decryption,
 * qrdecrypt). The library, its key and its algorithm can't be had, so qrdecrypt cannot decode a
 * real QR code: it reports failure (-1) and QRRelay stops there with -713. A host that holds a
 * decrypted payload (tests) may install its own instance with setInstance.
 */
package com.selvetra.ks;

public class KSNative {

	private static KSNative instance = new KSNative();

	public static KSNative getInstance() {
		return instance;
	}

	public static void setInstance(KSNative nativeInstance) {
		instance = nativeInstance;
	}

	/** @return the plaintext length written to out, or a negative number on failure */
	public int qrdecrypt(byte[] out, byte[] in, int len) {
		return -1;
	}
}
