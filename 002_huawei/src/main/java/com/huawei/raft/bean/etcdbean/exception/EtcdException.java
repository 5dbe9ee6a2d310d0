package com.huawei.raft.bean.etcdbean.exception;

import com.huawei.raft.serialization.DRSerializable;
import com.huawei.raft.serialization.help.DRCustomSerializeHelp;

import java.io.IOException;

/**
 * Etcd 异常
 */
public class EtcdException extends Exception implements DRSerializable {
    /**
     * 查询错误码
     */
    public static final int QUERY_ERROR_CODE = 400;

    /**
     * 监测超时错误码
     */
    public static final int WATCH_TIMEOUT_CODE = 200;

    private static final long serialVersionUID = 8093350399842401593L;

    /**
     * Stays 0 unless set by the (String, int) constructor, the setter or decode.
     */
    private int errorCode;

    private String errorMessage;

    /**
     * Constructor with message, cause, suppression enabled or disabled, and writable stack trace
     * enabled or disabled.
     *
     * @param message the detail message.
     * @param cause the cause. (A {@code null} value is permitted, and indicates that the cause is
     * nonexistent or unknown.)
     * @param enableSuppression whether suppression is enabled or disabled
     * @param writableStackTrace whether the stack trace should be writable
     */
    public EtcdException(String message, Throwable cause, boolean enableSuppression,
            boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
        errorMessage = message;
    }

    /**
     * 构造函数
     *
     * @param cause 异常
     */
    public EtcdException(Throwable cause) {
        super(cause);
        // Throwable builds this from the cause's toString, or null when the cause is null.
        errorMessage = super.getMessage();
    }

    /**
     * 构造函数
     *
     * @param message 异常信息
     */
    public EtcdException(String message) {
        super(message);
        errorMessage = message;
    }

    /**
     * 构造函数
     *
     * @param message 异常信息
     * @param errorCode 错误码
     */
    public EtcdException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
        errorMessage = message;
    }

    /**
     * 构造函数
     *
     * @param message 异常信息
     * @param cause 异常
     */
    public EtcdException(String message, Throwable cause) {
        super(message, cause);
        errorMessage = message;
    }

    /**
     * Returns the stored field, so a value set by decode or setErrorMessage is what callers see,
     * not Throwable's own message.
     */
    @Override
    public String getMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "EtcdException{" + getMessage() + " errorCode=" + errorCode + '}';
    }

    @Override
    public byte[] encode() throws IOException {
        // Only the code and message are encoded. The cause and stack trace are not part of the
        // wire form.
        return DRCustomSerializeHelp.encoder().number(errorCode).string(getMessage())
                .finishAndGet();
    }

    @Override
    public void decode(byte[] data) throws Exception {
        // Reads in the same order encode writes: the code first, then the message.
        DRCustomSerializeHelp.decoder(data).numberInteger(this::setErrorCode)
                .string(this::setErrorMessage).finish();
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Leaves the code at 0 and the message null until decode or the setters fill them.
     */
    @SuppressWarnings({"squid:S2637", "squid:S3776"})
    public EtcdException() {
    }
}
