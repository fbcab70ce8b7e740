/*
 * Wraps SecureRandom for random bytes and session keys and runs SEED through SeedCrypto with the
 * key the caller passes. It also reads the ANDROID_ID setting.
 */
package com.quarira.transkey.cmvp;

import android.content.Context;
import android.provider.Settings;

import com.quarira.transkey.SeedCrypto;

import java.security.SecureRandom;

// The crypto module behind CMVP_Wrapper: SEED (the session key the callers pass as key) and SecureRandom.
public class TransKeyCMVP {
	private final SecureRandom random = new SecureRandom();

	public byte[] getRandom(int size) {
		byte[] out = new byte[size];
		random.nextBytes(out);
		return out;
	}

	public byte[] GenerateSeedKey() {
		// 16 random bytes, the 128-bit key size SEED uses.
		return getRandom(16);
	}

	/**
	 * mode and blockSize are not read; the output is len bytes, and a trailing partial block stays
	 * zero.
	 */
	public byte[] encryptData(byte[] data, int len, int mode, byte[] key, int blockSize) {
		byte[] out = new byte[len];
		SeedCrypto seed = new SeedCrypto();
		seed.setKey(key);
		seed.encrypt(null, data, len, out);
		return out;
	}

	public byte[] decryptData(byte[] data, int len, int mode, byte[] key, int blockSize) {
		byte[] out = new byte[len];
		SeedCrypto seed = new SeedCrypto();
		seed.setKey(key);
		seed.decrypt(null, data, len, out);
		return out;
	}

	public String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Returns 1 whatever deviceId is given.
	 */
	public int InitModule(String deviceId) {
		return 1;
	}
}
