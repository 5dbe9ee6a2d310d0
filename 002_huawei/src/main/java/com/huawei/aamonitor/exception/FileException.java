/*
 * Checked exception for file errors whose message is either one string or several parts joined
 * with single spaces.
 */
package com.huawei.aamonitor.exception;

public class FileException extends Exception {

    private static final long serialVersionUID = -585018627566980331L;


    public FileException(String message) {
        super(message);
    }


    public FileException(String... messages) {
        super(String.join(" ", messages));
    }

}
