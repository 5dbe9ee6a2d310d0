/*
 * Checked exception, so callers must handle or declare it; it carries a message and, optionally,
 * the underlying cause.
 */
package com.huawei.aamonitor.util.encryption.base;

/**
 * 密文读取或保存失败
 *
 */
public class CipherException extends Exception {
    private static final long serialVersionUID = 1L;

    public CipherException(String message) {
        super(message);
    }

    public CipherException(String message, Throwable cause) {
        super(message, cause);
    }
}
