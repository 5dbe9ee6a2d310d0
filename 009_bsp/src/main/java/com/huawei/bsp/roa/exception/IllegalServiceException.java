package com.huawei.bsp.roa.exception;

/**
 * This exception is thrown when work with some error.
 */
public class IllegalServiceException extends ROAException {

    private static final long serialVersionUID = 1L;

    /**
     * ROAExceptionBuilder creates this with code TYPE_ILLEGAL_SERVICE, which is 3.
     */
    public IllegalServiceException(int code, String error, Throwable cause) {
        super(code, error, cause);
    }
}
