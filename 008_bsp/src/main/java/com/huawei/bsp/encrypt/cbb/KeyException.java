package com.huawei.bsp.encrypt.cbb;

/**
 * Key exception: a key file could not be created, read or derived.
 */
public class KeyException extends Exception {
    private static final long serialVersionUID = 1L;

    public KeyException(String message) {
        super(message);
    }
}
