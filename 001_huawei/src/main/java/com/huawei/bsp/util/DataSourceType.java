/*
 * Passed with a source name to choose which connection set is returned.
 */
package com.huawei.bsp.util;

/**
 * 数据源类型：读写、只读、真实服务（每个分库一个）
 */
public enum DataSourceType {
    READ_WRITE,
    READ,
    REAL_SERVICE
}
