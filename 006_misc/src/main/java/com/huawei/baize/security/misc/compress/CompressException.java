/*
 * Checked base exception for decompression failures, built either from a message or around a
 * cause.
 */
package com.huawei.baize.security.misc.compress;

/**
 * <解压函数异常基类>
 */
public class CompressException extends Exception {
    private static final long serialVersionUID = 5159022529655566657L;

    public CompressException(String msg) {
        super(msg);
    }

    public CompressException(Throwable cause) {
        super(cause);
    }
}
