package com.huawei.bsp.biz.api;

/**
 * AppVersion
 */
public interface AppVersion {
    /**
     * 获得数据库类型
     * @return String
     */
    String getDbType();

    /**
     * 判断是否传输Uds
     * @param udsName udsName
     * @return boolean
     */
    boolean isTransferUds(String udsName);
}
