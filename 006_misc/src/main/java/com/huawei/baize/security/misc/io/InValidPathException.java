package com.huawei.baize.security.misc.io;

/**
 * InValid Path Exception
 *
 */
public class InValidPathException extends RuntimeException {
    private static final long serialVersionUID = -7584359796938281919L;

    /**
     * Constructs an <code>InValidPathException</code> with the
     * specified detail message.
     *
     * @param message the detail message.
     */
    public InValidPathException(String message) {
        super(message);
    }

    /**
     * Constructs a {@code InValidPathException} with the specified detail
     * message and cause.  <p>
     * <p>
     * Note that the detail message associated with {@code cause} is
     * <i>not</i> automatically incorporated into this exception's detail
     * message.
     *
     * @param message the detail message (which is saved for later retrieval
     *                by the {@link #getMessage()} method).
     * @param cause   the cause (which is saved for later retrieval by the
     *                {@link #getCause()} method).  (A <tt>null</tt> value is permitted,
     *                and indicates that the cause is nonexistent or unknown.)
     */
    public InValidPathException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructs a {@code InValidPathException} with the specified cause
     * and a detail message of {@code (cause==null ? null : cause.toString())}
     * (which typically contains the class and detail message of {@code cause}).
     *
     * @param cause the cause (which is saved for later retrieval by the
     *              {@link #getCause()} method).  (A <tt>null</tt> value is permitted,
     *              and indicates that the cause is nonexistent or unknown.)
     */
    public InValidPathException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructs a {@code InValidPathException} with the specified detail
     * message, cause, suppression enabled or disabled, and writable
     * stack trace enabled or disabled.
     *
     * @param message            the detail message.
     * @param cause              the cause. (A {@code null} value is permitted,
     *                           and indicates that the cause is nonexistent or unknown.)
     * @param enableSuppression  whether or not suppression is enabled
     *                           or disabled
     * @param writableStackTrace whether or not the stack trace should
     *                           be writable
     */
    public InValidPathException(String message, Throwable cause,
            boolean enableSuppression,
            boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
