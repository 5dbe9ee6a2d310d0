/*
 * Turns one shard's metadata into BasicDataSource properties: the shared pool settings, plus a
 * driver class and URL pattern chosen by the case-insensitive database type, followed by the
 * meta's own connection properties.
 */
package com.huawei.bsp.datasource.impl;

import com.huawei.bsp.datasource.conf.ConfException;
import com.huawei.bsp.datasource.conf.DataSourceMeta;
import com.huawei.bsp.util.DataSourceType;

import java.util.Locale;
import java.util.Properties;

/**
 * DBCP连接池配置: 连接池公共配置项 + 按数据库类型确定的驱动、URL, 以及用户名密码
 */
public final class DbPoolConfig {
    /**
     * This is process-wide; setPoolProperties replaces it, and every later getProperties call
     * reads it.
     */
    private static Properties poolProperties = new Properties();

    private DbPoolConfig() {
    }

    /**
     * 设置连接池公共配置项(BasicDataSource的属性名)
     */
    public static void setPoolProperties(Properties properties) {
        poolProperties = properties;
    }

    /**
     * 生成一个分库的连接池配置
     *
     * @param srcName 数据源名称
     * @param meta 分库配置
     * @param type 数据源类型
     * @return BasicDataSource的属性
     */
    public static Properties getProperties(String srcName, DataSourceMeta meta, DataSourceType type) {
        Properties pro = new Properties();
        // The settings are copied so per-shard values never leak into the shared settings.
        pro.putAll(poolProperties);
        // Lowercasing with a fixed locale keeps type matching independent of the default locale; a
        // null type becomes empty and falls to the default branch's ConfException.
        String dbType = meta.getType() == null ? "" : meta.getType().toLowerCase(Locale.ENGLISH);
        String driver;
        String urlPattern;
        switch (dbType) {
            case "postgresql":
            case "gaussdb":
                driver = "org.postgresql.Driver";
                urlPattern = "jdbc:postgresql://{ip}:{port}/{dbname}";
                break;
            case "mysql":
                driver = "com.mysql.cj.jdbc.Driver";
                urlPattern = "jdbc:mysql://{ip}:{port}/{dbname}";
                break;
            case "oracle":
                driver = "oracle.jdbc.OracleDriver";
                urlPattern = "jdbc:oracle:thin:@//{ip}:{port}/{serviceName}";
                break;
            default:
                throw new ConfException("unsupported database type " + meta.getType() + " of " + srcName);
        }
        pro.setProperty("driverClassName", driver);
        // The meta fills in the placeholders of the pattern, given the source type.
        pro.setProperty("url", meta.fillConnUrl(urlPattern, type));
        meta.fillConnProps(pro);
        return pro;
    }
}
