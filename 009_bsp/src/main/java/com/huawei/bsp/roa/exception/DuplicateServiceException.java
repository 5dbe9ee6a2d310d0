package com.huawei.bsp.roa.exception;

/**
 * This exception is thrown when a duplicate service is requested.
 */
public class DuplicateServiceException extends ROAException {

    private static final long serialVersionUID = 1L;

    /**
     * The code is stored as given; ROAExceptionBuilder passes TYPE_DUPLICATE_SERVICE, which is 1.
     */
    public DuplicateServiceException(int code, String error, Throwable cause) {
        super(code, error, cause);
    }
}
