/*
 * Formats a timestamp shifted forward by a number of days as a six-digit year-month-day string.
 */
package com.huawei.aamonitor.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class TimeUtils
{
    /**
     * 86,400,000 milliseconds per day.
     */
    private static final long ONE_DAY = 24 * 60 * 60 * 1000;

    private TimeUtils()
    {
    }

    /**
     * utc时间转成 yyMMdd 格式
     *
     * @param currentTime 当前时间
     * @param daysAfter 当前时间之后多少天
     * @return yyMMdd 格式的日期
     */
    public static String utcTime2ShortDateFormat(long currentTime, int daysAfter)
    {
        // The int is widened to long before multiplying, so for example 30 days adds 2,592,000,000
        // ms without int overflow.
        long copyCurrentTime = currentTime + daysAfter * ONE_DAY;
        // SimpleDateFormat uses the JVM's default time zone, so the printed day depends on it.
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd", Locale.US);
        return sdf.format(new Date(copyCurrentTime));
    }
}
