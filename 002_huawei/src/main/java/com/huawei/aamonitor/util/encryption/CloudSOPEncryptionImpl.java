/*
 * Encrypts and decrypts with one shared key through the CipherManager singleton. Both methods log
 * a CipherException and return null instead of throwing. ArbEncryption uses decode to read ciphers
 * that carry the old prefix before it re-encrypts them with its own file keys.
 */
package com.huawei.aamonitor.util.encryption;

import com.huawei.bsp.encrypt.cbb.CipherException;
import com.huawei.bsp.encrypt.cbb.CipherManager;
import com.huawei.bsp.encrypt.cbb.KeyType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * cloud sop encryption
 *
 **/
public class CloudSOPEncryptionImpl {

    private static final Logger LOGGER = LoggerFactory.getLogger(CloudSOPEncryptionImpl.class);

    /**
     * Shared key name passed by both methods, so text from encode can be read back by decode.
     */
    private static final String KEY_NAME = "common_shared";

    /**
     * 加密
     *
     * @param plainText 明文
     * @return 密文
     */
    public static String encode(char[] plainText) {
        char[] encrypted = null;
        try {
            CipherManager cipherManager = CipherManager.getInstance();
            encrypted = cipherManager.encrypt(plainText, KeyType.SHARE, KEY_NAME);
        } catch (CipherException e) {
            LOGGER.error("encrypt failed.", e);
        }

        // null means encrypt threw; otherwise the cipher chars are returned as a String.
        return encrypted == null ? null : new String(encrypted);
    }

    /**
     * 解密
     *
     * @param cipherText 密文
     * @return 明文
     */
    public static char[] decode(char[] cipherText) {
        char[] plainText = null;
        try {
            CipherManager cipherManager = CipherManager.getInstance();
            plainText = cipherManager.decrypt(cipherText, KeyType.SHARE, KEY_NAME);
        } catch (CipherException e) {
            LOGGER.error("decrypt failed.", e);
        }

        // null on failure; the caller clears the returned plaintext, as updateCipherFromKMC1 does.
        return plainText;
    }
}
