/*
 * Binds the shared PBKDF2 helper to the HmacSHA1 variant. Password hashing uses the helper's fixed
 * iteration count and key length, while generateKey lets the caller choose both.
 */
package com.huawei.bsp.encrypt.cbb.impl;

import com.huawei.bsp.encrypt.cbb.KeyException;

import java.security.Key;

/**
 * PBKDF2 with HmacSHA1 (hash version 1, key algorithm 1).
 */
public final class PBKDF2WithHmacSHA1 {
    /**
     * The standard Java PBKDF2 algorithm name that selects HmacSHA1 as the pseudorandom function.
     */
    private static final String ALG = "PBKDF2WithHmacSHA1";

    private PBKDF2WithHmacSHA1() {
    }

    public static byte[] passwordHash(char[] plain, byte[] salt) throws KeyException {
        return PBKDF2WithHmacSHA.passwordHash(ALG, PBKDF2WithHmacSHA.KEYGEN_ITERATION,
                PBKDF2WithHmacSHA.KEYGEN_KEYLEN, plain, salt);
    }

    public static Key generateKey(byte[] keymaterial, byte[] salt, int iteration, int keylen) throws KeyException {
        return PBKDF2WithHmacSHA.generateKey(ALG, keymaterial, salt, iteration, keylen);
    }
}
