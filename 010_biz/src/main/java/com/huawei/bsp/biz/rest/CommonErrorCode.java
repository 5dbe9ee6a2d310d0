package com.huawei.bsp.biz.rest;

/**
 * 错误码类
 */
public interface CommonErrorCode {
    /**
     * 拒绝访问
     */
    String ACCESS_DENIED = "access_denied";
    /**
     * 无权限操作
     */
    String UNAUTHORIZED_OPERATION = "unauthorized_operation";
    /**
     * 访问数据失败
     */
    String DATA_ACCESS = "data_access";
    /**
     * 无效参数
     */
    String BAD_PARAM = "bad_param";
}
