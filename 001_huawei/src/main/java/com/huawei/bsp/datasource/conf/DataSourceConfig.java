package com.huawei.bsp.datasource.conf;

import com.huawei.bsp.util.DataSourceType;

/**
 * 数据源配置
 */
public interface DataSourceConfig {
    /**
     * 读取数据源名称对应的各分库配置
     *
     * @param name 数据源名称
     * @param type 数据源类型
     * @return 分库配置, 未配置时为null
     */
    DataSourceMeta[] readDatabases(String name, DataSourceType type);
}
