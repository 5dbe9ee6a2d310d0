/*
 * Checked exception for certificate errors whose message comes from a string, a cause's message or
 * space-joined parts. Only the last constructor keeps the cause itself.
 */
package com.huawei.aamonitor.exception;

public class CertException extends Exception {
    private static final long serialVersionUID = 7320096538515157737L;

    public CertException(String message) {
        super(message);
    }

    public CertException(Throwable throwable) {
        super(throwable.getMessage());
    }

    /**
     * Example: message "load" with a cause whose message is "bad" gives "load, [ bad ]".
     */
    public CertException(String message, Throwable throwable) {
        super(message + ", [ " + throwable.getMessage() + " ]");
    }

    public CertException(String... messages) {
        super(String.join(" ", messages));
    }

    public CertException(Throwable throwable, String... messages) {
        super(String.join(" ", messages), throwable);
    }
}
