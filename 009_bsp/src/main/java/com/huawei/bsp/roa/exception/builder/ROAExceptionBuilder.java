/*
 * Maps an integer type code to one of the ROAException subclasses, so callers get a specific
 * exception class from a single factory call. The same type value is also stored as the
 * exception's code, so getCode on the result returns the number that was passed in.
 */
package com.huawei.bsp.roa.exception.builder;

import com.huawei.bsp.roa.exception.DuplicateServiceException;
import com.huawei.bsp.roa.exception.IllegalRequestException;
import com.huawei.bsp.roa.exception.IllegalServiceException;
import com.huawei.bsp.roa.exception.NotExistServiceException;
import com.huawei.bsp.roa.exception.ROAException;

/**
 * ROAExceptionBuilder.
 */
public class ROAExceptionBuilder {

    public static final int TYPE_ROA_EXCEPTION = 0;

    public static final int TYPE_DUPLICATE_SERVICE = 1;

    public static final int TYPE_ILLEGAL_REQUEST = 2;

    public static final int TYPE_ILLEGAL_SERVICE = 3;

    public static final int TYPE_NOT_EXISTS_SERVICE = 4;

    /**
     * create an exception.
     *
     * @param type  type of the exception
     * @param error error description
     * @param cause cause of the exception
     * @return the exception generated
     */
    public static ROAException build(int type, String error, Throwable cause) {
        ROAException exception;

        // Example: build(3, msg, cause) yields an IllegalServiceException whose getCode is 3. Any
        // value other than 1 to 4, including 0 and negatives, falls to the default and yields a
        // plain ROAException carrying that code.
        switch (type) {
            case TYPE_DUPLICATE_SERVICE:
                exception = new DuplicateServiceException(type, error, cause);
                break;
            case TYPE_ILLEGAL_REQUEST:
                exception = new IllegalRequestException(type, error, cause);
                break;
            case TYPE_ILLEGAL_SERVICE:
                exception = new IllegalServiceException(type, error, cause);
                break;
            case TYPE_NOT_EXISTS_SERVICE:
                exception = new NotExistServiceException(type, error, cause);
                break;
            default:
                exception = new ROAException(type, error, cause);
                break;
        }

        return exception;
    }
}
