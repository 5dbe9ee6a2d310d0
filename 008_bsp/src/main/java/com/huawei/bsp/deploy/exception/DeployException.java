/*
 * Checked exception for deployment failures, carrying a message and optionally the underlying
 * cause.
 */
package com.huawei.bsp.deploy.exception;

public class DeployException extends Exception {
    private static final long serialVersionUID = 1L;

    public DeployException(String message) {
        super(message);
    }

    public DeployException(String message, Throwable cause) {
        super(message, cause);
    }
}
