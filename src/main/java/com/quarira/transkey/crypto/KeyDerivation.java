/*
 * Common contract for key holders: implementations fill the shared secretKey, macKey, cipher and
 * mac fields from a password, from raw bytes or from given key objects, and each subclass here
 * returns a fresh object of its own class from newInstance.
 */
package com.quarira.transkey.crypto;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public abstract class KeyDerivation {

	public abstract void setKeys(SecretKeySpec cryptoKey,
			SecretKeySpec testKey) throws NoSuchAlgorithmException,
			InvalidKeySpecException, UnsupportedEncodingException,
			GeneralSecurityException;

	public abstract void deriveKeys(String password, int iterations)
			throws NoSuchAlgorithmException, InvalidKeySpecException,
			UnsupportedEncodingException, GeneralSecurityException;

	public abstract int getIterations();

	public abstract void setKeyBytes(byte[] allKeyBytes)
			throws NoSuchAlgorithmException, InvalidKeySpecException,
			UnsupportedEncodingException, GeneralSecurityException;

	public abstract String getName();

	public abstract boolean isAvailable();

	/**
	 * In the subclasses here this is the byte length setKeyBytes requires.
	 */
	public abstract int getTotalKeyLength();

	public abstract KeyDerivation newInstance();

	protected SecretKeySpec secretKey;
	protected SecretKeySpec macKey;
	protected Mac mac;
	protected Cipher cipher;
}
