package com.huawei.talc.woodpecker.model;

/**
 * 操作状态定义 操作成功-0 操作异常-5.
 *
 */
public enum OpsStatus {
    /**
     * SUCCESS
     */
    SUCCESS(0), /**
     * ERROR
     */
    ERROR(5);

    private int code;

    /**
     * Method: getCode.
     *
     * @return int
     */
    public int getCode() {
        return code;
    }

    /**
     * Each code is set once here and has no setter.
     */
    OpsStatus(int tcode) {
        this.code = tcode;
    }
}
