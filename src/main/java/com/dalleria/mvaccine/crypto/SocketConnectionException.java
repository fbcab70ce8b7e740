/*
 * Checked exception that carries an optional message; the int constructor uses the code's decimal
 * text as that message.
 */
package com.dalleria.mvaccine.crypto;

public final class SocketConnectionException extends Exception {

    public SocketConnectionException() {
    }

    public SocketConnectionException(int code) {
        super(Integer.toString(code));
    }

    public SocketConnectionException(String msg) {
        super(msg);
    }

    private static final long serialVersionUID = 1L;
}
