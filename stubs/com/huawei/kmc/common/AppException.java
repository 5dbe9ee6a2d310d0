/*
 * Stand-in for Huawei's KMC crypto library (com.huawei.kmc, not part of Security and not published): the exception
 * its calls throw.
 */
package com.huawei.kmc.common;

/**
 * A KMC call failed.
 */
public class AppException extends Exception {
    private static final long serialVersionUID = 1L;

    public AppException(String message) {
        super(message);
    }
}
