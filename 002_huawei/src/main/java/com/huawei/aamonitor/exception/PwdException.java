/*
 * Checked exception whose message is either one string or several parts joined with single spaces.
 */
package com.huawei.aamonitor.exception;

public class PwdException extends Exception {
    private static final long serialVersionUID = -7891564648461166797L;

    public PwdException(String message) {
        super(message);
    }


    public PwdException(String... messages) {
        super(String.join(" ", messages));
    }

}
