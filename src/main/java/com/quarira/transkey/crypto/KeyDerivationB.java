/*
 * BaseKeyDerivation with its own name and MAC algorithm; the PRF and the 64-byte split stay as in
 * the base class.
 */
package com.quarira.transkey.crypto;

import com.quarira.transkey.Utils;

public class KeyDerivationB extends BaseKeyDerivation {
	@Override
	public KeyDerivation newInstance() {
		return new KeyDerivationB();
	}

	@Override
	public String getName() {
		return Pbkdf2.decode("");
	}
	@Override
	protected String getMacAlgorithm() {
		return Utils.decode("");
	}
}
