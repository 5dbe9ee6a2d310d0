/*
 * Fixes the shared PBKDF2 helper to HmacSHA256. passwordHash always applies the helper's preset
 * iterations and key length, and generateKey forwards caller-chosen values.
 */
package com.huawei.bsp.encrypt.cbb.impl;

import com.huawei.bsp.encrypt.cbb.KeyException;

import java.security.Key;

/**
 * PBKDF2 with HmacSHA256 (hash version 2, key algorithm 2).
 */
public final class PBKDF2WithHmacSHA256 {
    /**
     * This name picks HmacSHA256 inside the helper; the call paths are otherwise identical to the
     * SHA1 variant.
     */
    private static final String ALG = "PBKDF2WithHmacSHA256";

    private PBKDF2WithHmacSHA256() {
    }

    public static byte[] passwordHash(char[] plain, byte[] salt) throws KeyException {
        return PBKDF2WithHmacSHA.passwordHash(ALG, PBKDF2WithHmacSHA.KEYGEN_ITERATION,
                PBKDF2WithHmacSHA.KEYGEN_KEYLEN, plain, salt);
    }

    public static Key generateKey(byte[] keymaterial, byte[] salt, int iteration, int keylen) throws KeyException {
        return PBKDF2WithHmacSHA.generateKey(ALG, keymaterial, salt, iteration, keylen);
    }
}
