/*
 * Turns an exception's stack frames into one printable string, used to attach call stacks to
 * wrapped exceptions.
 */
package com.huawei.aamonitor.util;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * ExceptionStackLogger
 *
 * 调用栈获取工具类
 *
 */
public final class ExceptionStackLogger
{
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Prefix for every non-null result, so even an exception with no frames yields "call stack: "
     * plus one separator.
     */
    private static final String INI_STR = "call stack: " + LINE_SEPARATOR;

    private ExceptionStackLogger()
    {
    }

    /**
     * 获取当前异常调用栈
     *
     * @param exception exception
     * @return 调用栈字符串
     */
    public static String getCallStack(Exception exception)
    {
        if (null == exception)
        {
            return "";
        }

        StackTraceElement[] stackTraces = exception.getStackTrace();
        // Only the frames are included, not the message or any cause. Each frame's text is
        // followed by a separator, so the output ends with one.
        return Arrays.stream(stackTraces)
            .map(stackTrace -> stackTrace + LINE_SEPARATOR)
            .collect(Collectors.joining("", INI_STR, ""));
    }
}
