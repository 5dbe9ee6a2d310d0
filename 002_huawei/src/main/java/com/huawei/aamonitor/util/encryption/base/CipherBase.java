package com.huawei.aamonitor.util.encryption.base;

/**
 * cipher base class
 *
 */
public interface CipherBase {
    /**
     * setCipher failures surface as CipherException, which ArbEncryption turns into result code 1.
     */
    String LOCAL_ROLE_KEY = "aam.local.role";
    String LOCAL_ROLE_THIRD_VALUE = "third";

    /**
     * Read cipher value.
     *
     * @return cipher.
     */
    String getCipher();

    /**
     * Set cipher value.
     *
     * @param cipher to-be-set cipher.
     * @throws CipherException if set cipher failed.
     */
    void setCipher(String cipher) throws CipherException;

    /**
     * Get cipher file pathname.
     *
     * @return cipher file pathname.
     */
    String getCipherFilePathname();
}
