/*
 * Holds a data source name per thread; a pooled thread keeps its name until clear is called, so
 * set and clear should be paired.
 */
package com.huawei.bsp.mybatis.datasource;

/**
 * DbContextHolder <br/>
 *
 * 当前线程使用的数据源名称 <br/>
 */
public final class DbContextHolder {
    private static final ThreadLocal<String> CONTEXT = new ThreadLocal<String>();

    private DbContextHolder() {
    }

    public static void setDBName(String dbName) {
        CONTEXT.set(dbName);
    }

    public static String getDBName() {
        return CONTEXT.get();
    }

    public static void clear() {
        CONTEXT.remove();
    }
}
