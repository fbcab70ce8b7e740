/*
 * Plain mutable record returned by the Asn1Codec decode calls; EnvelopeCodec reads consumed to
 * advance its offset and data or value for the decoded content.
 */
package com.dalleria.mvaccine.crypto;

public final class DecodedBlock {
    public int length = 0;
    public int tag = 0;
    public int value = 0;
    public int headerLength = 0;
    public int contentLength = 0;
    public byte content[] = null;
    public boolean constructed = false;
    public int consumed = 0;
    public byte data[] = null;
    public int flags = 0;
    public int count = 0;
    public boolean valid = false;

    public DecodedBlock() {
    }
}
