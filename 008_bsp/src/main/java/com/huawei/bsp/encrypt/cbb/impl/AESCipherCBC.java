/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding. Each encryption uses
 * a fresh random 16-byte IV, which is stored in front of the ciphertext, so decrypt reads the IV
 * back from the same blob. Any failure is rethrown as a CipherException that carries only the
 * original message.
 */
package com.huawei.bsp.encrypt.cbb.impl;

import com.huawei.bsp.encrypt.cbb.CipherException;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * class for Symmetric key type use AES to encrypt or decrypt with CBC model.
 */
public class AESCipherCBC {

    private static final String ALGORITHM = "AES/CBC/PKCS5Padding";

    private static final int IV_LEN = 16;

    public static byte[] encrypt(byte[] plain, Key enckey) throws CipherException {
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            // iv length should be same as blockSize
            byte[] iv = KeyManagerUtil.generatSecureRandom(IV_LEN);
            IvParameterSpec ivparam = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, enckey, ivparam);

            byte[] encoded = cipher.doFinal(plain);
            // add iv
            byte[] result = new byte[IV_LEN + encoded.length];
            System.arraycopy(iv, 0, result, 0, IV_LEN);
            System.arraycopy(encoded, 0, result, IV_LEN, encoded.length);

            return result;
        } catch (Exception e) {
            throw new CipherException(e.getMessage());
        }
    }

    public static byte[] decrypt(byte[] encryptedBytes, Key enckey) throws CipherException {
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            // get iv
            byte[] iv = new byte[IV_LEN];
            // The first 16 bytes are taken as the IV and the rest as the ciphertext, so the input
            // must be exactly what encrypt produced.
            byte[] encrypted = new byte[encryptedBytes.length - IV_LEN];
            System.arraycopy(encryptedBytes, 0, iv, 0, IV_LEN);
            System.arraycopy(encryptedBytes, IV_LEN, encrypted, 0, encrypted.length);
            IvParameterSpec ivparam = new IvParameterSpec(iv);

            cipher.init(Cipher.DECRYPT_MODE, enckey, ivparam);
            return cipher.doFinal(encrypted);
        } catch (Exception e) {
            throw new CipherException(e.getMessage());
        }
    }

}
