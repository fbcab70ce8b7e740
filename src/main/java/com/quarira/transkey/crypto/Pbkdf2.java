package com.quarira.transkey.crypto;

import com.quarira.transkey.CryptoUtil;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Pbkdf2 {
	public static void deriveInto(Mac mac, byte[] salt, int iterations,
			byte[] out, int dkLen/* bytes */) throws GeneralSecurityException {
		int macLen = mac.getMacLength();

		// Check for potential overflows.
		if ((double) dkLen > (Math.pow(2, 32) - 1) * (double) macLen) {
			throw new GeneralSecurityException(
					CryptoUtil.decode(""));
		}
		byte[] U, T;
		U = new byte[macLen];
		T = new byte[macLen];

		// Byte array for the current block. This gets passed
		// into the HMAC func.
		byte[] current = new byte[salt.length + 4 /* block int. */];
		// The number of blocks. This is ceil(dkLen / macLen)
		int blocks = (int) (Math.ceil(((double) dkLen) / ((double) macLen)));

		// The number of bytes in the last block.
		int lastBlockBytes = dkLen - (blocks - 1) * macLen;

		// Copy the salt into the current buffer.
		System.arraycopy(salt, 0, current, 0, salt.length);

		// Iterate through all of the blocks:
		for (int currentBlock = 1; currentBlock <= blocks; currentBlock++) {

			// Copy the block index into the salt buffer.
			current[salt.length + 0] = (byte) ((currentBlock >> 24) & 0xFF);
			current[salt.length + 1] = (byte) ((currentBlock >> 16) & 0xFF);
			current[salt.length + 2] = (byte) ((currentBlock >> 8) & 0xFF);
			current[salt.length + 3] = (byte) ((currentBlock >> 0) & 0xFF);

			// Add in the salt, and calculate.
			mac.update(current);
			mac.doFinal(U, 0);

			// Copy our calculation into our T buffer.
			System.arraycopy(U, 0, T, 0, macLen);

			for (int rounds = 1; rounds < iterations; rounds++) {
				// Re-calculate the hmac function.
				mac.update(U);
				mac.doFinal(U, 0);

				// XOR the generated array with the T buffer.
				for (int i = 0; i < macLen; i++) {
					T[i] ^= U[i];
				}
			}

			// Calculate the copy offset, and the copy length
			int copyIndex = (currentBlock - 1) * macLen;
			int copyLen = (currentBlock == blocks) ? lastBlockBytes : macLen;

			// Copy our temporary buffer into the out buffer.
			System.arraycopy(T, 0, out, copyIndex, copyLen);
		}
	}

	/**
	 * A convenience method to derive the bytes using the specified number of
	 * iterations.
	 * 
	 * @param algorithm
	 *            MAC algorithm to use
	 * @param passwordBytes
	 *            Password bytes, used as the MAC key
	 * @param salt
	 *            Salt
	 * @param iterations
	 *            Number of iterations
	 * @param bitsNeeded
	 *            Number of bytes to derive
	 * @return The derived key
	 * @throws GeneralSecurityException
	 *             Error occurred
	 */
	public static byte[] derive(String algorithm, byte[] passwordBytes,
			byte[] salt, int iterations, int bitsNeeded)
			throws GeneralSecurityException {
		Mac mac = Mac.getInstance(algorithm);
		mac.init(new SecretKeySpec(passwordBytes, algorithm));

		byte[] bytes = new byte[bitsNeeded];
		deriveInto(mac, salt, iterations, bytes, bitsNeeded);
		return bytes;
	}

	// Walks from the end, XOR-ing characters alternately with 0x66 and 0x1d
	public static String decode(String s1){
		char[] chars = new char[s1.length()];
		for (int i = s1.length() - 1; i >= 0; i--) {
			chars[i] = (char)(s1.charAt(i) ^ 0x66);
			if (--i < 0)
				break;
			chars[i] = (char)(s1.charAt(i) ^ 0x1d);
		}
		return new String(chars);
	}
}
