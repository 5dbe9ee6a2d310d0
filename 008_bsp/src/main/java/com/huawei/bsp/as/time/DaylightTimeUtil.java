/*
 * Classifies a local wall-clock string in a time zone as normal, in daylight time, in the skipped
 * spring-forward gap, or in the hour repeated after falling back. It then maps such strings to
 * epoch-millisecond instants and wall-clock ranges to instant intervals. judgeDaylightTime
 * normalizes the string, parses it in the zone and tests the instant; getTime turns the
 * classification into one or two instants; getIntervalTime combines the instants of both ends into
 * non-empty intervals.
 */
package com.huawei.bsp.as.time;

import com.huawei.bsp.as.util.Pair;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * 夏令时工具类
 */
public class DaylightTimeUtil {

    /**
     * 该时间非夏令时，不是夏令时切换与回退时间，实际时间与表面时间一致
     */
    public static final int NORMAL_TIME = 0;

    /**
     * 该时间在夏令时中，由于以秒为单位忽略，存在时间差
     */
    public static final int ON_DAYLIGHT_SAVING_TIME = -1;

    /**
     * 该时间在夏令时切换时间与夏令时回退时间之间，为夏令时
     */
    public static final int IN_DAYLIGHT_SAVING_TIME = 1;
    
    /**
     * 该时间在夏令时回退时间与下次夏令时切换时间之间，非夏令时，但存在一次转换的可能
     */
    public static final int OVER_DAYLIGHT_SAVING_TIME = 2;
                    
    /**
     * 用于时间转换的格式化串
     */
    public static final String TIME_FORMAT_STR = "yyyy-MM-dd HH:mm:ss";
    
    /**
     * 1秒的毫秒数
     */
    private static final long MILLI_OF_ONE_SECOND = 1000;

    /**
     * <判断该时间字符串的时间所属的夏令时类型，使用默认时区> </br>
     * @param timeString 时间字符串:例：2007-11-07 01:30:00
     * @return 时间类型：NORMAL_TIME、ON_DAYLIGHT_SAVING_TIME、IN_DAYLIGHT_SAVING_TIME或OVER_DAYLIGHT_SAVING_TIME
     */
    public static int judgeDaylightTime(String timeString) {
        return judgeDaylightTime(timeString, TimeZone.getDefault());
    }

    /**
     * <判断该时间字符串的时间所属的夏令时类型> </br>
     * @param timeString 时间字符串:例：2007-11-07 01:30:00
     * @param timeZone 时区
     * @return 时间类型：NORMAL_TIME、ON_DAYLIGHT_SAVING_TIME、IN_DAYLIGHT_SAVING_TIME或OVER_DAYLIGHT_SAVING_TIME
     */
    public static int judgeDaylightTime(String timeString, TimeZone timeZone) {
        if (timeString == null || timeZone == null) {
            throw new IllegalArgumentException("The 'timeString' or 'timeZone' can not be null.");
        }

        SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT_STR);
        sdf.setTimeZone(timeZone);
        // The normalized string is both parsed and compared with the formatted result, so extra
        // spaces in the input do not count as a mismatch.
        String parseTimeString = validateTimeString(timeString);
        Calendar cal = parse2Calendar(parseTimeString, timeZone, sdf);
        
        Date date = cal.getTime();

        if (timeZone.inDaylightTime(date)) {
            // 如果解析时，略过了某些秒，经过格式化后，字符串会不同，但日历的时间是略过以后的
            String tempTimeString = sdf.format(date);
            // A wall time inside the spring-forward gap does not exist, so parsing moves it
            // forward. In a zone that jumps from 02:00 to 03:00, 02:30:00 formats back as
            // 03:30:00, and the mismatch marks it ON_DAYLIGHT_SAVING_TIME.
            if (!parseTimeString.equals(tempTimeString)) {
                return ON_DAYLIGHT_SAVING_TIME;
            } else {
                return IN_DAYLIGHT_SAVING_TIME;
            }
        } else {
            // A repeated wall time reaches this branch because parsing resolves it to the later,
            // standard-time instant; getTime derives the earlier one from it.
            if (isRepeatTime(cal)) {
                return OVER_DAYLIGHT_SAVING_TIME;
            } else {
                return NORMAL_TIME;
            }
        }
    }

    /**
     * Collapses runs of spaces, checks the format and reformats without fractional seconds. For
     * example, "2007-11-07  01:30:00" becomes "2007-11-07 01:30:00". Timestamp.valueOf throws
     * IllegalArgumentException for a malformed string, and its result is discarded. Parsing in UTC
     * means no wall time is skipped, so the round trip keeps the written fields.
     */
    private static String validateTimeString(String timeString) {
        String timeStr = timeString;
        String[] parts = timeString.split(" ");

        StringBuilder timeSb = new StringBuilder();
        for (String part : parts) {
            if (!part.isEmpty()) {
                timeSb.append(part).append(" ");
            }
        }

        // 借助java.sql.Timestamp校验时间字符串，再以UTC规整（不受默认时区夏令时影响），并去掉小数秒部分
        Timestamp.valueOf(timeSb.toString());
        SimpleDateFormat utcSdf = new SimpleDateFormat(TIME_FORMAT_STR);
        utcSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date utcDate = utcSdf.parse(timeSb.toString(), new ParsePosition(0));
        utcSdf.applyPattern(TIME_FORMAT_STR + ".S");
        String tsStr = utcSdf.format(utcDate);
        int index = tsStr.indexOf(".");
        if (index > 0) {
            timeStr = tsStr.substring(0, index);
        }

        return timeStr;
    }

    private static Calendar parse2Calendar(String timeString, TimeZone timeZone, SimpleDateFormat sdf) {
        Calendar cal = Calendar.getInstance(timeZone);
        try {
            Date date = sdf.parse(timeString);
            cal.setTime(date);
            cal.get(Calendar.HOUR_OF_DAY);
        } catch (ParseException e) {
            // 解析异常无法处理
            return cal;
        }
        return cal;
    }

    /**
     * <判断是否为重复时间> </br>
     * @param calendar 共用Calendar对象,指向待验证的时间
     * @return 是否为重复时间
     */
    private static boolean isRepeatTime(Calendar calendar) {
        // 这里只是通过日历将时间向前回退2小时，与回退一个小时与回退2个小时没有区别，
        // 可能由于时区关系，回退2小时，是回到切换时间前向的大约2小时中，日历类避免转换时，表面时间不变而引入该问题
        // 只要时间回退一小时后，进入1小时前的时间字符串的小时部分仍是同一个，即为重复时间
        // 非夏令时区，不受影响，有夏令时的时区受变化影响
        Calendar calendarCopy = (Calendar) calendar.clone();
        // Two hours back from an instant in the repeated hour lands before the fall-back, in
        // daylight time. If it is not in daylight time, this cannot be a repeated time.
        calendarCopy.add(Calendar.HOUR_OF_DAY, -2);
        if (!calendar.getTimeZone().inDaylightTime(calendarCopy.getTime())) {
            return false;
        }

        int dstOffset = calendarCopy.get(Calendar.DST_OFFSET);
        // 回到本来的时刻
        calendarCopy.add(Calendar.HOUR_OF_DAY, 2);
        int hourBeforeMinus = calendarCopy.get(Calendar.HOUR_OF_DAY);
        // 这里将该时刻减去一个小时的差值，得到另一个时刻
        calendarCopy.add(Calendar.MILLISECOND, 0 - dstOffset);
        int hourAfterMinus = calendarCopy.get(Calendar.HOUR_OF_DAY);

        // In a zone that falls back from 02:00 to 01:00, standard 01:30 minus the one-hour offset
        // is daylight 01:30. The hours match, so the time is repeated. Standard 02:30 gives 01:30,
        // so the hours differ.
        return hourBeforeMinus == hourAfterMinus;
    }

    /**
     * <该时间在夏令时区时，取对应夏令时区该时间值与正常时间回退到该时间的差值> </br>
     * @param date 时间：指向该表面时间
     * @param timeZone 时区
     * @return 夏令时区该时间值与正常时间回退到该时间的差值
     */
    private static int getDstOffsetWhenIsDaylightTime(Date date, TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTime(date);
        // For a time in standard time, the offset is read two hours earlier, where daylight time
        // still applied; in the repeated hour that gives the one-hour offset, for example 3600000.
        if (!timeZone.inDaylightTime(date)) {
            calendar.add(Calendar.HOUR_OF_DAY, -2);
        }

        return calendar.get(Calendar.DST_OFFSET);
    }

    /**
     * <该时间在夏令时区，且以秒为单位忽略，验证时间对应该表面时间在夏令时中第一时刻> </br>
     * @param date 日历的时间，必须是实际时间
     * @param timeZone 时区
     * @return 该表面时间在夏令时中第一时刻的毫秒值
     */
    private static long getTimeOnDaylightTime(Date date, TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTime(date);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        long time = 0L;
        // Walks back one minute at a time while the previous minute is in daylight time. A gap
        // time parsed as 03:30 steps down to 03:00, whose previous minute 02:59 is standard time,
        // so the 03:00 instant, the switch moment, is returned.
        do {
            time = calendar.getTimeInMillis();
            calendar.add(Calendar.MINUTE, -1);
        } while (timeZone.inDaylightTime(calendar.getTime()));

        return time;
    }
    
    public static List<Long> getTime(String time) throws ParseException {
        return getTime(time, TimeZone.getDefault());
    }

    /**
     * <输入该表面时间与对应秒，返回该表面时间代表的所有实际时刻，为List类型> </br>
     * @param time 时间字符串
     * @param timeZone 时区
     * @return 该表面时间代表的所有实际时刻
     * @throws ParseException 格式化时异常
     */
    public static List<Long> getTime(String time, TimeZone timeZone) throws ParseException {

        List<Long> timeLongList = new ArrayList<Long>();
        // Runs first, so a null argument or malformed string throws IllegalArgumentException
        // before the raw string is parsed; a ParseException from that parse propagates.
        int result = judgeDaylightTime(time, timeZone);

        SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT_STR);
        sdf.setTimeZone(timeZone);
        Date date = sdf.parse(time);

        switch (result) {
        case ON_DAYLIGHT_SAVING_TIME:// 夏令时切换间时间，之间有一小时时间差
            timeLongList.add(getTimeOnDaylightTime(date, timeZone));
            break;
        case IN_DAYLIGHT_SAVING_TIME:// 夏令时中时间
        case NORMAL_TIME:// 实际时间就是表面时间
            timeLongList.add(date.getTime());
            break;

        case OVER_DAYLIGHT_SAVING_TIME:
            long offset = getDstOffsetWhenIsDaylightTime(date, timeZone);
            long timeLong = date.getTime();

            // The earlier, daylight-time instance comes first. With offset 3600000 and parsed
            // instant t, the list is [t - 3600000, t].
            timeLongList.add(Math.subtractExact(timeLong, offset));
            timeLongList.add(timeLong);
            break;
        default:
            break;
        }

        return timeLongList;
    }
    
    /**
     * <输入该表面时间区间，返回该表面时间区间代表的所有实际时刻区间列表，为List类型> </br>
     * @param startTimeStr 区间段起始时间 时间字符串:例：2007-11-07 01:30:00 
     * @param endTimeStr 区间段结束时间 时间字符串:例：2007-11-07 02:30:00
     * @return 实际时刻区间列表
     */
    public static List<Pair<Long, Long>> getIntervalTime(String startTimeStr, String endTimeStr) {
        return getIntervalTime(startTimeStr, endTimeStr, TimeZone.getDefault());
    }

    /**
     * <输入该时间区间，返回该时间区间代表的所有实际时刻区间列表，为List类型> </br>
     * @param startTimeStr 区间段起始时间 时间字符串:例：2007-11-07 01:30:00 
     * @param endTimeStr 区间段结束时间 时间字符串:例：2007-11-07 02:30:00
     * @param timeZone 扫描时区
     * @return 实际时刻区间列表，解析失败时为空列表
     */
    public static List<Pair<Long, Long>> getIntervalTime(String startTimeStr, String endTimeStr, TimeZone timeZone) {
        List<Pair<Long, Long>> intervalTimeList = new ArrayList<Pair<Long, Long>>();

        try {
            List<Long> startTimeList = getTime(startTimeStr, timeZone);
            List<Long> endTimeList = getTime(endTimeStr, timeZone);
            // An empty list results when either end yields no instant or the first start instant
            // is not before the first end instant.
            if (startTimeList.size() == 0 || endTimeList.size() == 0
                    || startTimeList.get(0).longValue() >= endTimeList.get(0).longValue()) {
                return intervalTimeList;
            }
            if (startTimeList.size() == 1 && endTimeList.size() == 1) {
                addToList(intervalTimeList, startTimeList.get(0), endTimeList.get(0));
            } else {
                // Starting from the end's earlier instance, this finds the fall-back instant,
                // where the second pass of the repeated hour begins.
                long endTimeOfSwitchToRepeat = getTimeOfSwitchToRepeat(endTimeList.get(0), timeZone);
                if (startTimeList.size() == 1) {
                    addToList(intervalTimeList, startTimeList.get(0), endTimeList.get(0));
                    addToList(intervalTimeList, endTimeOfSwitchToRepeat, endTimeList.get(1));
                } else {
                    long startTimeOfSwitchToRepeat = getTimeOfSwitchToRepeat(startTimeList.get(0), timeZone);
                    // startTimeList.size() ==2 && endTimeList.size() ==1
                    if (endTimeList.size() == 1) {
                        // When the start time repeats, the first interval covers its daylight pass
                        // up to one second before fall-back. For example, with 01:30 start and
                        // 03:00 end, the result is [01:30 daylight, 01:59:59 daylight] and [01:30
                        // standard, 03:00].
                        addToList(intervalTimeList, startTimeList.get(0), startTimeOfSwitchToRepeat - MILLI_OF_ONE_SECOND);
                        addToList(intervalTimeList, startTimeList.get(1), endTimeList.get(0));
                    } else {
                        // startTimeList.size() ==2 && endTimeList.size() ==2
                        if (startTimeList.get(1) < endTimeList.get(0)) {
                            addToList(intervalTimeList, startTimeList.get(0), startTimeOfSwitchToRepeat - MILLI_OF_ONE_SECOND);
                            addToList(intervalTimeList, startTimeList.get(1), endTimeList.get(0));
                            addToList(intervalTimeList, endTimeOfSwitchToRepeat, endTimeList.get(1));
                        } else {
                            addToList(intervalTimeList, startTimeList.get(0), endTimeList.get(0));
                            addToList(intervalTimeList, startTimeList.get(1), endTimeList.get(1));
                        }
                    }
                }
            }
        } catch (ParseException e) {
            // 格式化时异常无法处理
        }

        return intervalTimeList;
    }

    private static void addToList(List<Pair<Long, Long>> intervalTimes, Long startTime, Long endTime) {
        // Empty or reversed pairs are dropped, so a boundary case yields fewer intervals rather
        // than invalid ones.
        if (startTime < endTime) {
            intervalTimes.add(new Pair<Long, Long>(startTime, endTime));
        }
    }

    /**
     * <切换到重复时间时，返回该重复前者间时间的结尾时间（一般为下一秒对应时间，也可能是切换时间）> </br>
     * @param repeatedEarlierTime 重复前者时间
     * @param timeZone 时区
     * @return 切换到重复时间的时刻
     */
    private static Long getTimeOfSwitchToRepeat(Long repeatedEarlierTime, TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTimeInMillis(repeatedEarlierTime);
        // Steps forward one second at a time until daylight time ends. An instant already outside
        // daylight time is returned unchanged.
        while (timeZone.inDaylightTime(calendar.getTime())) {
            calendar.add(Calendar.SECOND, 1);
        }
        return calendar.getTimeInMillis();
    }
}
