/*
 * Holds an iv and a cipher byte pair and converts them to and from the text ivBase64$cipherBase64.
 * parseOf reverses getText because the standard Base64 alphabet has no '$'. Example: iv {1,2} and
 * cipher {3} give "AQI=$Aw==".
 */
package com.huawei.aamonitor.util.encryption.base;

import java.util.Base64;

public class CipherResult {
    private static final int CIPHER_SPLIT_SIZE = 2;
    private final byte[] iv;
    private final byte[] cipher;

    public String getText() {
        return Base64.getEncoder().encodeToString(iv) + "$" + Base64.getEncoder().encodeToString(cipher);
    }

    public static CipherResult parseOf(String text) throws CryptException {
        if (text == null || text.length() == 0) {
            throw new CryptException("cipher parse error");
        }
        String[] split = text.split("\\$");
        // Text with no '$' or with more than one splits into a count other than two and is
        // rejected. Bad Base64 makes decode throw IllegalArgumentException rather than
        // CryptException.
        if (split.length != CIPHER_SPLIT_SIZE) {
            throw new CryptException("cipher parse error");
        }
        return new CipherResult(Base64.getDecoder().decode(split[0]), Base64.getDecoder().decode(split[1]));
    }

    public byte[] getIv() {
        return iv;
    }

    public byte[] getCipher() {
        return cipher;
    }

    public CipherResult(byte[] iv, byte[] cipher) {
        this.iv = iv;
        this.cipher = cipher;
    }
}
