/*
 * An unchecked exception that carries only a message string.
 */
package com.huawei.baize.security.misc.pwd.base;

public class PwdParamException extends RuntimeException {

    private static final long serialVersionUID = 4169022529655588923L;

    public PwdParamException(String msg) {
        super(msg);
    }
}
