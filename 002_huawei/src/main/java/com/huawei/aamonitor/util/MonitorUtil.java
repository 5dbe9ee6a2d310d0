/*
 * Extracts the final path segment of a slash-separated key.
 */
package com.huawei.aamonitor.util;

/**
 * MonitorUtil
 *
 * 监视器工具类
 *
 */
public final class MonitorUtil
{
    private static final String SEPARATOR = "/";

    private MonitorUtil()
    {
    }

    /**
     * 获取监视器下标
     *
     * @param key 键值
     * @return 监视器下标
     */
    public static String getMonitorIndex(String key)
    {
        // "a/b/3" yields "3". A trailing slash drops the empty last piece, so "a/b/" yields "b".
        String[] indexArray = key.split(SEPARATOR);
        return indexArray[indexArray.length - 1];
    }
}
