/*
 * Runs a Diffie-Hellman exchange through native calls, then uses the agreed secret for AES
 * encryption of session data. getPublicKey returns the local 128-byte public value;
 * computeSharedKey must run before encrypt or decrypt, because it fills dhKey and derives encKey,
 * iv and macKey, which otherwise stay all zero.
 */
package com.dalleria.mvaccine.crypto;

/**
 * Diffie-Hellman key agreement and AES session encryption
 * @see com.dalleria.mvaccine.crypto.KSNative
 *
 */
public final class DhSessionCipher {
	public byte[] dhKey= new byte[128];
	public byte[] encKey = new byte[16];
	public byte[] iv = new byte[16];
	public byte[] macKey = new byte[20];
	
	public byte[] getPublicKey() {
		byte[] pubKey = new byte[128];
		KSNative.nativeGetDHPubKey(pubKey);
		return pubKey;
	}
	
	public byte[] computeSharedKey(byte[] pubKey) {
		KSNative.nativeGetDHK(dhKey, pubKey);
		deriveKeys();
		return dhKey;
	}
	
	/**
	 * Chains three SHA-1 digests of 20 bytes each into 60 bytes: bytes 0-15 become encKey, 16-31
	 * the iv and 32-51 macKey.
	 */
	private void deriveKeys() {
		Sha1Digest sha1From = new Sha1Digest();
		byte[] hash1 = sha1From.digest(dhKey);
		byte[] hash2 = sha1From.digest(hash1);
		byte[] hash3 = sha1From.digest(hash2);
		byte[] keys = new byte[0x3c];
		System.arraycopy(hash1, 0, keys, 0, 0x14);
		System.arraycopy(hash2, 0, keys, 0x14, 0x14);
		System.arraycopy(hash3, 0, keys, 0x28, 0x14);
		System.arraycopy(keys, 0, encKey, 0, 0x10);
		System.arraycopy(keys, 0x10, iv, 0, 0x10);
		System.arraycopy(keys, 0x20, macKey, 0, 0x14);
	}
	
	public byte[] encrypt(byte[] src) {
		int dummyCnt;
		byte[] srcPad, results = null;
		// Always adds 1 to 16 bytes, each holding the pad count, so a 16-byte input gains a full
		// extra block; any cipher failure returns null.
		dummyCnt = 0x10 - (src.length % 0x10);
		srcPad = new byte[src.length + dummyCnt];
		System.arraycopy(src, 0, srcPad, 0, src.length);
		for (int i = 0; i < dummyCnt; i++) {
			srcPad[i + src.length] = (byte)dummyCnt;
		}
		try {
			AesCipher aes = new AesCipher();
			results = aes.encrypt(srcPad, iv, encKey);
		} catch(Exception e) {
			DebugLog.logDebug(e.toString());
		}
		return results;
	}
	
	public byte[] decrypt(byte[] src) {
		byte[] cipher, results = null;
		byte dummyCnt;
		try {
			AesCipher aes = new AesCipher();
			cipher = aes.decrypt(src, iv, encKey);
			
			dummyCnt = cipher[cipher.length - 1];
			if (dummyCnt > 16) {
				DebugLog.logDebug(BigKeyParser.decodeText(""));
			}
			results = new byte[cipher.length - dummyCnt];
			System.arraycopy(cipher, 0, results, 0, cipher.length - dummyCnt);
		} catch(Exception e) {
			DebugLog.logDebug(e.toString());
		}
		return results;
	}
}
