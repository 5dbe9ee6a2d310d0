package com.huawei.aamonitor.util;

/**
 * NumberUtil
 *
 * 数字校验类
 *
 */
public final class NumberUtil
{
    private NumberUtil()
    {
    }

    /**
     * 判断总数是偶数
     *
     * @param length 总数
     * @return 是否是偶数
     */
    public static boolean isEvenNum(int length)
    {
        // Negative odd numbers give -1 here, not 0, so they still count as odd; zero counts as
        // even.
        return length % 2 == 0;
    }
}
