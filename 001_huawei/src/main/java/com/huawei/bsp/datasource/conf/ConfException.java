/*
 * Unchecked error for configuration that cannot be read, parsed or applied, carrying a message or
 * a cause.
 */
package com.huawei.bsp.datasource.conf;

/**
 * 数据源配置错误
 */
public class ConfException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ConfException(String message) {
        super(message);
    }

    public ConfException(Throwable cause) {
        super(cause);
    }
}
