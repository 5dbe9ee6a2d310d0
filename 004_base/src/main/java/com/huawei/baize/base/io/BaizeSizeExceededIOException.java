package com.huawei.baize.base.io;

import java.io.IOException;

/**
 * Exception to be thrown to indicate that a stream size exceed the pre-defined maximum.
 */
public class BaizeSizeExceededIOException extends IOException {
    private static final long serialVersionUID = 6993205843087207564L;

    /**
     * A subtype of IOException, so stream callers that handle read errors also catch size-limit
     * failures.
     */
    public BaizeSizeExceededIOException(String message) {
        super(message);
    }

    public BaizeSizeExceededIOException(String message, Throwable cause) {
        super(message, cause);
    }

    public BaizeSizeExceededIOException(Throwable cause) {
        super(cause);
    }
}
