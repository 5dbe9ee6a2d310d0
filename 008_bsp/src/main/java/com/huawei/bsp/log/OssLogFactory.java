/*
 * Creates loggers by class or by name; getLogger and getLog behave the same, and each call
 * constructs a new OssLog instead of reusing one.
 */
package com.huawei.bsp.log;

/**
 * 日志对象工厂
 *
 */
public final class OssLogFactory {
    private OssLogFactory() {
    }

    public static OssLog getLogger(Class<?> clazz) {
        return new OssLog(clazz);
    }

    public static OssLog getLogger(String name) {
        return new OssLog(name);
    }

    public static OssLog getLog(Class<?> clazz) {
        return new OssLog(clazz);
    }

    public static OssLog getLog(String name) {
        return new OssLog(name);
    }
}
