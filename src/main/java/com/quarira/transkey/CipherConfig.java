package com.quarira.transkey;

import java.io.Serializable;

// Algorithm name and session key of a TransKeyCipher.
public class CipherConfig implements Serializable {
	private static final long serialVersionUID = 1L;

	String algorithm;
	byte[] secureKey;
}
