/*
 * Computes HMAC with SHA-1 over 64-byte blocks. The constructor pads the key, XORs it with 0x36
 * and starts the inner digest. update feeds message bytes into it. digest finishes the inner hash,
 * hashes it again under the key XORed with 0x5c, and returns 20 bytes.
 */
package com.dalleria.mvaccine.crypto;

public final class Hmac {
	public static final int BLOCK_SIZE = 64;
	Sha1Digest	innerDigest;
	public int keyLength;
	public byte[] keyPad = new byte[BLOCK_SIZE];

	public Hmac(byte[] lowerx) {
		byte[] bs = new byte[BLOCK_SIZE];
		// A key longer than 64 bytes is cut to its first 64 bytes. A shorter key is padded with
		// the zeros keyPad starts with.
		keyLength = lowerx.length > BLOCK_SIZE ? BLOCK_SIZE : lowerx.length;
		System.arraycopy(lowerx, 0, keyPad, 0, keyLength);
		for (int i = 0; i < bs.length; i++) {
			bs[i] = (byte) (keyPad[i] ^ 0x36);
		}
		innerDigest = new Sha1Digest();
		innerDigest.update(bs, 0, bs.length);
	}

	public void update(byte[] is) {
		innerDigest.update(is, 0, is.length);
	}

	public byte[] digest() {
		byte[] bs = new byte[20];

		innerDigest.finish(bs, 0);
		byte[] bs2 = new byte[BLOCK_SIZE];
		for (int i = 0; i < bs2.length; i++) {
			bs2[i] = (byte) (keyPad[i] ^ 0x5c);
		}
		Sha1Digest sha1digest = new Sha1Digest();
		sha1digest.update(bs2, 0, bs2.length);
		sha1digest.update(bs, 0, bs.length);

		byte[] returnVal = new byte[20];
		sha1digest.finish(returnVal, 0);

		return returnVal;
	}
}
