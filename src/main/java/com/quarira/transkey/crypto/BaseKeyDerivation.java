/*
 * Holds one encryption key and one MAC key, 256 bits each, with matching Cipher and Mac instances,
 * filled by splitting a 64-byte array, by one 64-byte PBKDF2 run over a password, or from
 * ready-made keys. The iterations field records the password work factor, and -1 marks keys that
 * did not come from a password.
 */
package com.quarira.transkey.crypto;

import android.annotation.SuppressLint;

import com.quarira.transkey.Utils;
import com.quarira.transkey.PrefStrings;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class BaseKeyDerivation extends KeyDerivation {

	@Override
	public void setKeyBytes(byte[] allKeyBytes)
			throws NoSuchAlgorithmException, InvalidKeySpecException,
			UnsupportedEncodingException, GeneralSecurityException {
		int nEncKeyBytes = getEncKeyBits() / 8;
		int nMacKeyBytes = getMacKeyBits() / 8;
		// With 256-bit keys the array must be exactly 64 bytes: bytes 0-31 become the cipher key
		// and 32-63 the MAC key.
		if (allKeyBytes.length != nEncKeyBytes + nMacKeyBytes) {
			throw new InvalidKeySpecException(
					PrefStrings.decode(""));
		}

		cipher = Cipher.getInstance(getCipherAlgorithm());
		secretKey = new SecretKeySpec(allKeyBytes, 0, nEncKeyBytes,
				getKeyAlgorithm());

		mac = Mac.getInstance(getMacAlgorithm());
		macKey = new SecretKeySpec(allKeyBytes, nEncKeyBytes, nMacKeyBytes,
				getMacAlgorithm());

		iterations = -1;
	}

	protected int getEncKeyBits() {
		return 256;
	}

	protected int getMacKeyBits() {
		return 256;
	}

	@Override
	public String getName() {
		return Utils.decode("");
	}

	@Override
	@SuppressLint("NewApi")
	public void deriveKeys(String password, int iterations)
			throws NoSuchAlgorithmException, InvalidKeySpecException,
			UnsupportedEncodingException, GeneralSecurityException {
		// Derive cryptographic keys from password
		if (password.length() == 0) {
			throw new IllegalArgumentException(
					Utils.decode(""));
		}

		// password, salt and iterations are all used by PBKDF2 to derive a
		// session secret; values below 64 are taken as a power of two
		if (iterations < 1 || (iterations >= 32 && iterations < 64)) {
			throw new IllegalArgumentException(
					PrefStrings.decode(""));
		}

		byte[] bytes = Pbkdf2.derive(getPrfAlgorithm(),
				password.getBytes(Utils.decode("")), getSalt(),
				iterations < 64 ? 1 << iterations : iterations, 64);

		cipher = Cipher.getInstance(getCipherAlgorithm());
		// The 32/32 split is fixed here, while setKeyBytes sizes it from getEncKeyBits and
		// getMacKeyBits.
		secretKey = new SecretKeySpec(Arrays.copyOfRange(bytes, 0, 32),
				getKeyAlgorithm());
		mac = Mac.getInstance(getMacAlgorithm());
		macKey = new SecretKeySpec(Arrays.copyOfRange(bytes, 32, 64),
				getMacAlgorithm());
		this.iterations = iterations;
	}

	@Override
	public int getTotalKeyLength() {
		return (getEncKeyBits() + getMacKeyBits()) / 8;
	}

	@Override
	public KeyDerivation newInstance() {
		return new BaseKeyDerivation();
	}

	protected String getPrfAlgorithm() {
		return PrefStrings.decode("");
	}

	protected String getKeyAlgorithm() {
		return PrefStrings.decode("");
	}

	protected String getMacAlgorithm() {
		return Utils.decode("");
	}

	protected String getCipherAlgorithm() {
		return Utils.decode("");
	}

	@Override
	public boolean isAvailable() {
		try {
			// Availability is tested only by creating the cipher, which also replaces the cipher
			// field.
			cipher = Cipher.getInstance(getCipherAlgorithm());
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	protected byte[] getSalt() {
		// With an empty salt, each PBKDF2 block's first MAC input is just its 4-byte block index.
		return new byte[] {};
	}

	@Override
	public int getIterations() {
		return iterations;
	}

	@Override
	public void setKeys(SecretKeySpec secretKey, SecretKeySpec macKey)
			throws NoSuchAlgorithmException, InvalidKeySpecException,
			UnsupportedEncodingException, GeneralSecurityException {
		cipher = Cipher.getInstance(getCipherAlgorithm());
		this.secretKey = secretKey;

		mac = Mac.getInstance(getMacAlgorithm());
		this.macKey = macKey;

		iterations = -1;
	}

	protected int iterations = -1;
}
