/*
 * A checked exception with an optional message for connection failures.
 */
package com.selvetra.ks;

public class ConnectionException extends Exception {

	public ConnectionException() {
	}

	public ConnectionException(String msg) {
		super(msg);
	}

	private static final long serialVersionUID = 1L;
}
