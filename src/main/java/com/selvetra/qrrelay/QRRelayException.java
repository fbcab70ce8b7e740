/*
 * Signals QRRelay failures, carrying either a numeric code as text (-713 becomes "-713") or server
 * text.
 */
package com.selvetra.qrrelay;

public class QRRelayException extends Exception {

    public QRRelayException() {
    }
    
    public QRRelayException(int err) {
        super( Integer.toString(err) );
    }
    
    public QRRelayException(String detailMessage) {
        super(detailMessage);
    }

}
