/*
 * Checked exception carrying an id, an HTTP status and optional ExceptionArgs. The id defaults to
 * DEFAULT_ID and the status to 500 unless a constructor or setter changes them.
 * RoaExceptionInfo.formatMessage turns the id and the arguments into a response body.
 */
package com.huawei.bsp.remoteservice.exception;

/**
 * Exception of a (remote) service: an id, the HTTP status it maps to and the message arguments.
 */
public class ServiceException extends Exception {
    /**
     * Id used when none is given.
     */
    public static final String DEFAULT_ID = "framwork.remote.SystemError";

    private static final long serialVersionUID = 1L;

    private static final int DEFAULT_HTTP_CODE = 500;

    /**
     * Initializers run before constructor bodies, so every constructor that takes no id keeps
     * DEFAULT_ID.
     */
    private String id = DEFAULT_ID;

    private int httpCode = DEFAULT_HTTP_CODE;

    private ExceptionArgs exceptionArgs;

    private String exceptionHandler;

    public ServiceException() {
        super();
    }

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(Throwable cause) {
        super(cause);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Sets only the status; the id stays DEFAULT_ID.
     */
    public ServiceException(int httpCode, String message) {
        super(message);
        this.httpCode = httpCode;
    }

    /**
     * The id doubles as the message; a null id leaves the message null while getId returns
     * DEFAULT_ID.
     */
    public ServiceException(String id, int httpCode) {
        super(id);
        setId(id);
        this.httpCode = httpCode;
    }

    public ServiceException(String id, String message) {
        super(message);
        setId(id);
    }

    public ServiceException(String id, String message, Throwable cause) {
        super(message, cause);
        setId(id);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        // Every constructor that takes an id goes through here, so getId never returns null.
        this.id = id == null ? DEFAULT_ID : id;
    }

    /**
     * Same value as getId.
     */
    public String getExceptionId() {
        return id;
    }

    public int getHttpCode() {
        return httpCode;
    }

    public void setHttpCode(int httpCode) {
        this.httpCode = httpCode;
    }

    public ExceptionArgs getExceptionArgs() {
        return exceptionArgs;
    }

    public void setExceptionArgs(ExceptionArgs exceptionArgs) {
        this.exceptionArgs = exceptionArgs;
    }

    public void setExceptionHandler(String exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }
}
