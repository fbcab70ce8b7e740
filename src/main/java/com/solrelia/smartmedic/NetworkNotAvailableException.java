/*
 * Checked exception that carries only a message, with no cause.
 */
package com.solrelia.smartmedic;

public class NetworkNotAvailableException extends Exception {
	public NetworkNotAvailableException(String message) {
		super(message);
	}
}
