package com.huawei.aamonitor.exception;

import java.text.MessageFormat;

/**
 * Service exception whose message can be built with {@link MessageFormat} arguments.
 */
public final class AamServiceException extends Exception {

    private static final long serialVersionUID = 6189484259750727476L;

    public AamServiceException(String message) {
        super(message);
    }

    /**
     * The message is a MessageFormat pattern. "{0} failed" with "load" gives "load failed", and a
     * literal single quote must be doubled.
     */
    public AamServiceException(String message, Object... objects) {
        super(MessageFormat.format(message, objects));
    }
}
