package com.huawei.cloudsop.tokenhelper.util;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

@Deprecated
public class DateUtil {
    private static final OssLog LOGGER = OssLogFactory.getLogger(DateUtil.class);
    private static final int TIME_MIN = 0;
    private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static final int TIME_MAX = 19;

    /**
     * check if date is still in the future
     *
     * @param srcTimeStr time
     * @return true if the time is after now, false if passed or not parseable
     */
    public static boolean checkExpired(String srcTimeStr) {
        if (srcTimeStr == null) {
            return false;
        }
        // "--" and all-digit values are treated as not in the future.
        if ("--".equals(srcTimeStr)) {
            return false;
        }
        if (srcTimeStr.matches("[0-9]+")) {
            return false;
        }
        // Longer values keep the first 19 characters, e.g. "2030-01-02T03:04:05.000Z" becomes
        // "2030-01-02 03:04:05"; shorter ones return false.
        if (srcTimeStr.length() > TIME_MAX) {
            // keep only the date and time part, with 'T' as separator
            srcTimeStr = srcTimeStr.substring(TIME_MIN, TIME_MAX);
            srcTimeStr = srcTimeStr.replace('T', ' ');
        } else if (srcTimeStr.length() == TIME_MAX) {
            srcTimeStr = srcTimeStr + " UTC+0800";
        } else {
            return false;
        }
        // Created per call because SimpleDateFormat is not thread-safe; the pattern has no zone
        // field, so the JVM default zone applies.
        SimpleDateFormat fmt = new SimpleDateFormat(TIME_PATTERN);
        try {
            Date date = fmt.parse(srcTimeStr);
            return date.after(new Date());
        } catch (ParseException e) {
            LOGGER.error("parse error.", e);
            return false;
        }
    }
}
