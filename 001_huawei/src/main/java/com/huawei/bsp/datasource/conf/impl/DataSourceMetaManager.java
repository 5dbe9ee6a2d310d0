package com.huawei.bsp.datasource.conf.impl;

import com.huawei.bsp.datasource.conf.DataSourceMeta;

/**
 * 数据源配置的密钥(secret)来源。本构建中没有secret, 调用方回退到appversion文件。
 */
public final class DataSourceMetaManager {
    private DataSourceMetaManager() {
    }

    /**
     * @param type 配置类型, 如databases, redis
     * @param name 数据源名称
     * @return secret中的配置, 没有时为null
     */
    public static DataSourceMeta[] getDataSourceMetaFromSecret(String type, String name) {
        return null;
    }
}
