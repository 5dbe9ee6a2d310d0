package com.huawei.bsp.roa.exception;

/**
 * this exception is thrown when server url, interface name with some error
 */
public class NotExistServiceException extends ROAException {

    private static final long serialVersionUID = 1L;

    /**
     * ROAExceptionBuilder creates this with code TYPE_NOT_EXISTS_SERVICE, which is 4.
     */
    public NotExistServiceException(int code, String error, Throwable cause) {
        super(code, error, cause);
    }
}
