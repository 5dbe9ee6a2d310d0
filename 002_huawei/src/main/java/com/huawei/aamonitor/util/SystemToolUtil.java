package com.huawei.aamonitor.util;

/**
 * system_tool util
 *
 */
public final class SystemToolUtil
{
    private SystemToolUtil()
    {
    }

    /**
     * 打印
     *
     * @param msg 消息
     */
    public static void println(Object msg)
    {
        System.out.println(msg);
    }

    /**
     * 退出程序
     *
     * @param status 退出状态
     */
    public static void exitProgram(int status)
    {
        // Runtime.exit runs shutdown hooks and never returns to the caller.
        Runtime.getRuntime().exit(status);
    }
}
