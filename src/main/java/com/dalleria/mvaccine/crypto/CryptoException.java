/*
 * Checked exception carrying a message; the int constructor stores the number's decimal text as
 * its message.
 */
package com.dalleria.mvaccine.crypto;

public final class CryptoException extends Exception
{
	private static final long serialVersionUID = 1L;

	public CryptoException(String paramString) {
		super(paramString);
	}

	public CryptoException() {
	}

	public CryptoException(int paramInt) {
		super(Integer.toString(paramInt));
	}
}
