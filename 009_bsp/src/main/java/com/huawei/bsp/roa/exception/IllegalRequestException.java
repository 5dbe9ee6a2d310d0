package com.huawei.bsp.roa.exception;

/**
 * This exception is thrown when a service is requested illegally .
 */
public class IllegalRequestException extends ROAException {

    private static final long serialVersionUID = 1L;

    /**
     * ROAExceptionBuilder creates this with code TYPE_ILLEGAL_REQUEST, which is 2.
     */
    public IllegalRequestException(int code, String error, Throwable cause) {
        super(code, error, cause);
    }
}
