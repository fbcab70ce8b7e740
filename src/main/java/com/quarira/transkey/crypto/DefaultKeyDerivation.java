/*
 * Same key holder as the base class, but a password is stretched by two separate PBKDF2 runs, one
 * with getSalt for the encryption key and one with getMacSalt for the MAC key, each producing
 * keyBits / 8 bytes. setKeyBytes and setKeys skip derivation and set iterations to -1; the field
 * is private, so subclasses read it only through getIterations.
 */
package com.quarira.transkey.crypto;

import com.quarira.transkey.CryptoUtil;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class DefaultKeyDerivation extends KeyDerivation {

	@Override
	public void setKeyBytes(byte[] allKeyBytes)
			throws NoSuchAlgorithmException, InvalidKeySpecException,
			UnsupportedEncodingException, GeneralSecurityException {
		int nEncKeyBytes = getEncKeyBits() / 8;
		int nMacKeyBytes = getMacKeyBits() / 8;
		// Expects getTotalKeyLength bytes, 64 with the default sizes; the first getEncKeyBits / 8
		// bytes become the cipher key and the rest the MAC key.
		if (allKeyBytes.length != nEncKeyBytes + nMacKeyBytes) {
			throw new InvalidKeySpecException(
					Pbkdf2.decode(""));
		}

		cipher = Cipher.getInstance(getCipherAlgorithm());
		secretKey = new SecretKeySpec(allKeyBytes, 0, nEncKeyBytes,
				getKeyAlgorithm());

		mac = Mac.getInstance(getMacAlgorithm());
		macKey = new SecretKeySpec(allKeyBytes, nEncKeyBytes, nMacKeyBytes,
				getMacAlgorithm());

		iterations = -1;
	}

	@Override
	public String getName() {
		return CryptoUtil.decode("");
	}

	protected int getEncKeyBits() {
		return 256;
	}

	protected int getMacKeyBits() {
		return 256;
	}

	@Override
	public void deriveKeys(String password, int iterations)
			throws NoSuchAlgorithmException, InvalidKeySpecException,
			UnsupportedEncodingException, GeneralSecurityException {
		// cipher is replaced before deriveKey validates its input, so an empty password or bad
		// iteration count throws after that but before secretKey, mac or macKey change.
		cipher = Cipher.getInstance(getCipherAlgorithm());
		secretKey = deriveKey(getPrfAlgorithm(), getKeyAlgorithm(), password,
				getSalt(), iterations, getEncKeyBits());
		mac = Mac.getInstance(getMacAlgorithm());
		macKey = deriveKey(getPrfAlgorithm(), getMacAlgorithm(), password,
				getMacSalt(), iterations, getMacKeyBits());
		this.iterations = iterations;
	}

	@Override
	public int getTotalKeyLength() {
		return (getEncKeyBits() + getMacKeyBits()) / 8;
	}

	@Override
	public KeyDerivation newInstance() {
		return new DefaultKeyDerivation();
	}

	protected byte[] getSalt() {
		return new byte[] {};
	}

	protected byte[] getMacSalt() {
		return new byte[] {};
	}

	@Override
	public boolean isAvailable() {
		try {
			cipher = Cipher.getInstance(getCipherAlgorithm());
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	@Override
	public int getIterations() {
		return iterations;
	}

	protected String getCipherAlgorithm() {
		return CryptoUtil.decode("");
	}

	protected String getPrfAlgorithm() {
		return Pbkdf2.decode("");
	}

	protected String getKeyAlgorithm() {
		return Pbkdf2.decode("");
	}

	protected String getMacAlgorithm() {
		return CryptoUtil.decode("");
	}

	private static SecretKeySpec deriveKey(String prf, String keyAlgorithm,
			String password, byte[] salt, int iterations, int keySize)
			throws NoSuchAlgorithmException, InvalidKeySpecException,
			UnsupportedEncodingException, GeneralSecurityException {

		// Derive cryptographic keys from password
		if (password.length() == 0) {
			throw new IllegalArgumentException(
					Pbkdf2.decode(""));
		}

		// password, salt and iterations are all used by PBKDF2 to derive a
		// session secret; values below 64 are taken as a power of two
		if (iterations < 1 || (iterations >= 32 && iterations < 64)) {
			throw new IllegalArgumentException(
					CryptoUtil.decode(""));
		}

		// keySize is in bits and the last argument is a byte count, so 256 asks for 32 bytes; the
		// PRF output length then decides how many PBKDF2 blocks run.
		byte[] keyBytes = Pbkdf2.derive(prf, password.getBytes(Pbkdf2
				.decode("")), salt, iterations < 64 ? 1 << iterations
				: iterations, keySize / 8);

		// Labels the key with keyAlgorithm, the cipher key or MAC algorithm name, not the PRF used
		// to derive it.
		return new SecretKeySpec(keyBytes, keyAlgorithm);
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

	private int iterations = -1;
}
