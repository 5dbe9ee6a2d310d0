package com.huawei.cloudsop.common.tokenhelper.exception;

/**
 * 这里统一抛出Exception异常
 */
public class AuthServiceException extends Exception {
    private static final long serialVersionUID = -5474783599243257616L;

    /**
     * Stays null unless the (exceptionId, message) constructor is used, so callers of
     * getExceptionId must handle null.
     */
    private String exceptionId = null;

    public AuthServiceException(Throwable ex) {
        super(ex);
    }

    /**
     * 构造函数
     *
     * @param message
     *            参数
     */
    public AuthServiceException(String message) {
        super(message);
    }

    /**
     * 构造函数
     *
     * @param message
     *            参数
     * @param exceptionId
     *            错误码编号
     */
    public AuthServiceException(String exceptionId, String message) {
        // The id comes first and the message second. Both are String, so swapping them still
        // compiles.
        super(message);
        this.exceptionId = exceptionId;
    }

    /**
     * 构造函数
     *
     * @param message
     *            参数
     * @param ex
     *            抛出异常类型
     */
    public AuthServiceException(String message, Throwable ex) {
        super(message, ex);
    }

    public String getExceptionId() {
        return exceptionId;
    }
}
