package com.huawei.bsp.encrypt.cbb;

/**
 * Cipher exception: encryption, decryption or hashing failed.
 */
public class CipherException extends Exception {
    private static final long serialVersionUID = 1L;

    public CipherException(String message) {
        super(message);
    }
}
