package com.huawei.aamonitor.util.encryption.base;

/**
 * handle encryption
 *
 */
public interface CipherEncryption {
    /**
     * Encrypt cipher.
     *
     * @param passwd to-be-encrypted plaintext password.
     * @return encrypted password.
     * @throws CryptException if encrypt password with failure.
     */
    String encrypt(char[] passwd) throws CryptException;

    /**
     * Decrypt cipher.
     *
     * @param cipher to-be-decrypted cipher.
     * @return plaintext password.
     * @throws CryptException if decrypt cipher with failure.
     */
    char[] decrypt(char[] cipher) throws CryptException;
}
