/*
 * Checked exception that pairs a message and cause with an integer code, which is fixed at
 * construction and read through getCode.
 */
package com.huawei.bsp.roa.exception;

/**
 * ROA exception .
 */
public class ROAException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int code;

    public int getCode() {
        return code;
    }

    public ROAException(int code, String error, Throwable cause) {
        super(error, cause);
        this.code = code;
    }


}
