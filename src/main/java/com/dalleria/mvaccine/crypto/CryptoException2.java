package com.dalleria.mvaccine.crypto;

public final class CryptoException2 extends Exception {

    public CryptoException2() {
    }

    public CryptoException2(int code) {
        super(Integer.toString(code));
    }

    public CryptoException2(String msg) {
        super(msg);
    }

    private static final long serialVersionUID = 1L;
}
