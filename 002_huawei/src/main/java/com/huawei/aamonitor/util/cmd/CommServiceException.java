/*
 * Exception raised by the command utilities, carrying a message, joined message parts, or an id
 * with a cause.
 */
package com.huawei.aamonitor.util.cmd;

import com.huawei.bsp.remoteservice.exception.ServiceException;

public class CommServiceException extends ServiceException {

    private static final long serialVersionUID = 2838303207217099692L;

    public CommServiceException(String message) {
        super(message);
    }

    /**
     * Joins the parts with single spaces, e.g. ("read", "failed") gives "read failed"; a call with
     * one string uses the single-String constructor instead.
     */
    public CommServiceException(String... messages) {
        super(String.join(" ", messages));
    }

    public CommServiceException(String id, Throwable cause) {
        super(id, cause);
    }

    public CommServiceException() {
    }
}
