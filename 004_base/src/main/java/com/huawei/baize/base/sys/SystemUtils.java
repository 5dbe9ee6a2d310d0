/*
 * Answers whether the JVM runs on Windows by reading the flag that Apache Commons Lang computes
 * once at class load.
 */
package com.huawei.baize.base.sys;

/**
 * 操作系统相关工具类
 */
public final class SystemUtils {
    private SystemUtils() {
    }

    /**
     * 是否为Windows操作系统
     *
     * @return 是否为Windows
     */
    public static boolean isOsWin() {
        return org.apache.commons.lang3.SystemUtils.IS_OS_WINDOWS;
    }
}
