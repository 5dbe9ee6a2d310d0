package com.huawei.bsp.biz.common.gapi;

/**
 * License的状态信息
 */
public enum LicenseStatus {
    /**
     * 查询得到的license信息为合法信息
     */
    VALID,
    /**
     * 查询得到的license信息为非法信息，但是不影响使用
     */
    INVALID_CAN_USE,
    /**
     * license信息为非法信息，禁止使用
     */
    INVALID_CANNOT_USE
}
