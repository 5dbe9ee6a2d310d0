/*
 * Signals failures while handling resources such as JSON; each constructor passes the message, and
 * optionally the cause, straight to the base exception.
 */
package com.huawei.baize.resource.exception;

import com.huawei.baize.base.exception.BaizeException;

/**
 * 资源(json等)处理异常
 */
public class BaizeResourceException extends BaizeException {
    private static final long serialVersionUID = 2826468207372870937L;

    public BaizeResourceException(String msg) {
        super(msg);
    }

    public BaizeResourceException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
