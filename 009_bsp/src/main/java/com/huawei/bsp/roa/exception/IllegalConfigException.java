/*
 * Unchecked exception that carries either a message or a wrapped cause, so callers need not
 * declare or catch it.
 */
package com.huawei.bsp.roa.exception;

public class IllegalConfigException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public IllegalConfigException(String msg) {
        super(msg);
    }

    public IllegalConfigException(Throwable cause) {
        super(cause);
    }
}
