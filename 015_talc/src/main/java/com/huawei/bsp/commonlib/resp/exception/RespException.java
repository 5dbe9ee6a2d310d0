package com.huawei.bsp.commonlib.resp.exception;

/**
 * a RESP client cannot be set up
 */
public class RespException extends Exception {
    public RespException(String message) {
        super(message);
    }

    public RespException(String message, Throwable cause) {
        super(message, cause);
    }
}
