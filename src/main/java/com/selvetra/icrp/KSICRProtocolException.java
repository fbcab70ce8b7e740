/*
 * A checked exception without a message, thrown by ProtocolBase for malformed headers, lengths,
 * bodies or missing export state.
 */
package com.selvetra.icrp;

public class KSICRProtocolException extends Exception {

	public KSICRProtocolException() {
	}

	private static final long serialVersionUID = 1L;
}
