/*
 * Checked exception for this client package; the resp client wraps its construction errors in it
 * as the cause.
 */
package com.huawei.talc.woodpecker.client;

/**
 * talc exception
 *
 */
public class TalcException extends Exception {
    public TalcException(String message) {
        super(message);
    }

    public TalcException(String message, Throwable cause) {
        super(message, cause);
    }

    public TalcException(Throwable cause) {
        super(cause);
    }
}
