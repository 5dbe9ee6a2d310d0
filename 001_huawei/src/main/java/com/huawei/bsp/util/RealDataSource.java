/*
 * Lombok generates a builder and getters, so instances have no setters after building.
 */
package com.huawei.bsp.util;

import lombok.Builder;
import lombok.Getter;

import org.apache.commons.dbcp2.BasicDataSource;

/**
 * 分库的真实数据源及其连接地址
 */
@Builder
@Getter
public class RealDataSource {
    private BasicDataSource basicDataSource;

    private String url;
}
