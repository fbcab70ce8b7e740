/*
 * Keeps DefaultKeyDerivation's derivation but has its own name and MAC algorithm, which also
 * labels the derived MAC key.
 */
package com.quarira.transkey.crypto;

import com.quarira.transkey.CryptoUtil;

public class KeyDerivationA extends DefaultKeyDerivation {
	@Override
	public KeyDerivation newInstance() {
		return new KeyDerivationA();
	}

	@Override
	public String getName() {
		return Pbkdf2.decode("");
	}
	@Override
	protected String getMacAlgorithm() {
		return CryptoUtil.decode("");
	}
}
