/*
 * Unchecked counterpart of the checked exception, carrying an optional message and cause and
 * showing the cause in its text.
 */
package com.huawei.baize.base.exception;

public class BaizeRuntimeException extends RuntimeException {
    private static final long serialVersionUID = -434456122726396444L;

    public BaizeRuntimeException() {
        super();
    }

    public BaizeRuntimeException(String msg) {
        super(msg);
    }

    public BaizeRuntimeException(Throwable cause) {
        super(cause);
    }

    public BaizeRuntimeException(String msg, Throwable cause) {
        super(msg, cause);
    }

    @Override
    public String toString() {
        Throwable cause = getCause();
        if (cause != null && cause != this) {
            // Appends the cause's own toString after the usual class-and-message text. When there
            // is no cause, only the standard Throwable text is returned.
            return super.toString() + " [See nested exception: " + cause + "]";
        }
        return super.toString();
    }
}
