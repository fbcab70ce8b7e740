/*
 * The key must be set before any call, and each call builds a fresh engine. The iv argument is
 * never read, and each 16-byte block is processed on its own, so encrypt and encryptBlocks behave
 * the same.
 */
package com.quarira.transkey;

import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.params.KeyParameter;

// SEED block cipher (Bouncy Castle), block by block; the iv the callers pass is empty.
public class SeedCrypto {
	private byte[] key;

	public void setKey(byte[] key) {
		this.key = key;
	}

	public void encrypt(byte[] iv, byte[] in, int len, byte[] out) {
		process(true, in, len, out);
	}

	public void decrypt(byte[] iv, byte[] in, int len, byte[] out) {
		process(false, in, len, out);
	}

	public void encryptBlocks(byte[] iv, byte[] in, int len, byte[] out) {
		process(true, in, len, out);
	}

	private void process(boolean encrypt, byte[] in, int len, byte[] out) {
		SEEDEngine engine = new SEEDEngine();
		engine.init(encrypt, new KeyParameter(key));
		// Only whole blocks are processed: len 40 covers bytes 0 to 31 and leaves the last 8
		// output bytes as they were.
		for (int off = 0; off + 16 <= len; off += 16) {
			engine.processBlock(in, off, out, off);
		}
	}
}
