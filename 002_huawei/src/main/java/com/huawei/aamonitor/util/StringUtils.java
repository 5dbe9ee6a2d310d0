package com.huawei.aamonitor.util;

import org.apache.logging.log4j.util.Strings;

public final class StringUtils
{
    private StringUtils()
    {
    }

    /**
     * 值为空时返回默认值
     *
     * @param wantedValue  期望的值
     * @param defaultValue 默认值
     * @return 期望的值或默认值
     */
    public static String getOrDefault(String wantedValue, String defaultValue)
    {
        // Only null or "" trigger the default; a whitespace-only value such as " " is returned as
        // is.
        return Strings.isEmpty(wantedValue) ? defaultValue : wantedValue;
    }

    /**
     * 验空
     *
     * @param str 待验证字符
     * @return 是否为空
     */
    public static boolean isEmpty(String str)
    {
        return str == null || str.length() == 0;
    }
}
