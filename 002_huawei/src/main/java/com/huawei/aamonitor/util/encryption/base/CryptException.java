/*
 * Checked exception raised by the key-file and AES-GCM code, carrying a message and, optionally,
 * the underlying cause.
 */
package com.huawei.aamonitor.util.encryption.base;

/**
 * 加解密或密钥文件处理失败
 *
 */
public class CryptException extends Exception {
    private static final long serialVersionUID = 1L;

    public CryptException(String message) {
        super(message);
    }

    public CryptException(String message, Throwable cause) {
        super(message, cause);
    }
}
