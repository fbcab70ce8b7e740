/*
 * Holds the fields QRRelay.parsePayload reads from decrypted QR data: three leading single bytes,
 * then URL, auth value and IV taken from consecutive length-prefixed blocks.
 */
package com.selvetra.qrrelay;

public class QRPayload {
    private byte firstByte;
    /**
     * Each array holds at most 255 bytes, because its length comes from one unsigned prefix byte.
     */
    private byte[] url;
    private byte secondByte;
    private byte[] authValue;
    private byte thirdByte;
    private byte[] iv;
    
    public void setFirstByte(byte b) {
        firstByte = b;
    }
    
    public void setUrl(byte[] url) {
        this.url = url;
    }
    
    public byte[] getUrl() {
        return this.url;
    }
    
    public void setSecondByte(byte b) {
        secondByte = b;
    }
    
    public void setAuthValue(byte[] av) {
        authValue = av;
    }
    
    public byte[] getAuthValue() {
        return authValue;
    }
    
    public void setThirdByte(byte b) {
        thirdByte = b;
    }
    
    public void setIv(byte[] iv) {
        this.iv = iv;
    }
    
    public byte[] getIv() {
        return this.iv;
    }
}
