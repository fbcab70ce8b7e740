/*
 * A checked exception; the int constructor stores the code as its decimal string, so -506 becomes
 * "-506".
 */
package com.selvetra.ks;

public class KSException extends Exception {

	public KSException() {
	}

	public KSException(int code) {
		super(Integer.toString(code));
	}

	public KSException(String msg) {
		super(msg);
	}

	private static final long serialVersionUID = 1L;
}
