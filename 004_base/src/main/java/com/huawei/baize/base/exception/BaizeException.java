/*
 * Checked exception carrying an optional message and cause, whose text also shows the cause.
 */
package com.huawei.baize.base.exception;

public class BaizeException extends Exception {
    private static final long serialVersionUID = -5090033821474781121L;

    public BaizeException() {
        super();
    }

    public BaizeException(String msg) {
        super(msg);
    }

    public BaizeException(Throwable cause) {
        super(cause);
    }

    public BaizeException(String msg, Throwable cause) {
        super(msg, cause);
    }

    @Override
    public String toString() {
        Throwable cause = getCause();
        if (cause != null && cause != this) {
            // Appends the cause's own toString, e.g. "...: msg [See nested exception:
            // java.io.IOException: x]". With no cause the output is the plain Throwable text.
            return super.toString() + " [See nested exception: " + cause + "]";
        }
        return super.toString();
    }
}
