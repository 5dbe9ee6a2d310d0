/*
 * Formats instants and classifies wall-clock strings against the DST rules of the JVM default time
 * zone, read anew on each call. formatUTCTime(String) validates the text, parses it, and marks it
 * as normal, inside DST, in the spring-forward gap, or in the repeated time before DST ends, using
 * isBlankTime and isRepeatedTime. isRepeatedTime needs the year's rule from getTimeZoneRule. That
 * rule is built by walking the year midnight by midnight: a day shorter than 24 hours marks the
 * DST start and a longer one marks the end. getStepTime binary-searches that day for the
 * transition millisecond, and getStartDate/getEndDate turn it into a wall-clock ZoneDate shifted
 * by the DST savings.
 */
package com.huawei.bsp.commonlib.cbb.impl.time;

import com.huawei.bsp.model.DSTTime;
import com.huawei.bsp.model.ZoneDate;
import com.huawei.bsp.model.ZoneInfo;
import com.huawei.bsp.model.ZoneRule;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * get dst time, eg. 2017-08-01 00:00:00 DST
 */
public class DSTSupport {
    /**
     * Used when no pattern is given, and it is the only layout the string parser accepts.
     */
    private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";
    /**
     * Appended whenever the instant falls inside DST.
     */
    private static final String SUFFIX_DST = " DST";

    /**
     * one day millisecond
     */
    private static final long ONE_DAY = 24 * 3600 * 1000;

    /**
     * thousand
     */
    private static final int THOUSAND = 1000;

    /**
     * Format time according to the conditions.
     *
     * @param timeInMillis time millis, e.g. 1501516800000
     * @param pattern      time pattern, e.g. "yyyy-MM-dd HH:mm:ss"
     * @return DSTTime
     */
    public static DSTTime formatUTCTime(long timeInMillis, String pattern) {
        DSTTime dst = new DSTTime();
        TimeZone zone = TimeZone.getDefault();

        String ptn = pattern;
        // Null or empty patterns fall back to DEFAULT_PATTERN instead of failing in
        // SimpleDateFormat.
        if (ptn == null || ptn.isEmpty()) {
            ptn = DEFAULT_PATTERN;
        }

        SimpleDateFormat sdf = new SimpleDateFormat(ptn);
        Date date = new Date(timeInMillis);

        StringBuffer result = new StringBuffer(sdf.format(date));
        // 0 = TIME_STAMP_STATE_NONE, 2 = TIME_STAMP_STATE_REPEAT
        int state = 0;
        // Only states 0 and 2 occur here; the gap and repeat states need the wall-clock string
        // checks in the other overload.
        if (zone.inDaylightTime(date)) {
            state = 2;
            result.append(SUFFIX_DST);
        }

        dst.setDstTimeString(result.toString());
        dst.setState(state);
        return dst;
    }

    /**
     * Parse the UTC time.The time pattern is limited to "yyyy-MM-dd HH:mm:ss".
     *
     * @param utcFormat time string
     * @return DSTTime
     * @throws ParseException the time pattern error.
     */
    public static DSTTime formatUTCTime(String utcFormat) throws ParseException {
        // Accepts years 1000 to 3999, hours 00 to 23, and per-month day limits. February 29 is
        // allowed only for leap years: 2016 passes through "16", 2000 through "20"+"00", and 1900
        // is rejected.
        String patternStr = "^((([1-3][0-9][0-9][0-9]-(0[13578]|1[02])" +
                "-(0[1-9]|[12][0-9]|3[01]))|([1-3][0-9][0-9][0-9]-(0[469]|11)-(0[1-9]|[12][0-9]|30))" +
                "|([1-3][0-9][0-9][0-9]-02-(0[1-9]|1[0-9]|2[0-8]))" +
                "|((([1-3][0-9](0[48]|[2468][048]|[13579][26]))|(1[26]|2[048]|3[26])00)-02-29)) " +
                "(20|21|22|23|[0-1][0-9]):[0-5][0-9]:[0-5][0-9])$";
        Pattern pattern = Pattern.compile(patternStr);

        // Check if it matches the pattern.
        Matcher matcher = pattern.matcher(utcFormat);
        // Offset 0 is reported because the whole string is rejected, not a position within it.
        if (!matcher.matches()) {
            throw new ParseException("Error timeString pattern.", 0);
        }

        DSTTime dst = new DSTTime();
        TimeZone zone = TimeZone.getDefault();

        // Zones without DST rules skip parsing and echo the input with state 0.
        if (zone.useDaylightTime()) {
            SimpleDateFormat sdf = new SimpleDateFormat(DEFAULT_PATTERN);
            // Lenient parsing moves a wall time that falls in the spring-forward gap to an instant
            // after the gap.
            Date date = sdf.parse(utcFormat);

            // In the gap case this reformatted text differs from the input and is what gets
            // returned.
            StringBuffer result = new StringBuffer(sdf.format(date));

            // 0 = TIME_STAMP_STATE_NONE, 1 = TIME_STAMP_STATE_BLANK,
            // 2 = TIME_STAMP_STATE_REPEAT, 3 = TIME_STAMP_STATE_NORMAL_REPEAT
            int state = 0;
            if (zone.inDaylightTime(date)) {
                // state 1 marks a gap time; state 2 marks a normal time inside DST.
                if (isBlankTime(date, utcFormat, DEFAULT_PATTERN)) {
                    state = 1;
                } else {
                    state = 2;
                }
                result.append(SUFFIX_DST);
            } else {
                // There is a normal repeat time.
                if (isRepeatedTime(date)) {
                    state = 3;
                }
            }

            dst.setDstTimeString(result.toString());
            dst.setState(state);
        } else {
            int state = 0;    // Not in DST
            dst.setDstTimeString(utcFormat);
            dst.setState(state);
        }
        return dst;
    }

    private static boolean isBlankTime(Date date, String timeString, String pattern) throws ParseException {
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        String form = formatter.format(date);
        // A gap time reformats to a different wall clock, for example 02:30 shown as 03:30 with
        // 3600 s of savings.
        if (!timeString.equals(form)) {
            return true;
        }
        return false;
    }

    private static boolean isRepeatedTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        int year = calendar.get(Calendar.YEAR);
        // The regex allows years up to 3999, but years outside 1901 to 3000 get a null rule here,
        // so those years are never marked as repeated.
        ZoneRule zoneRule = getTimeZoneRule(year);
        if (null != zoneRule && null != zoneRule.getEndDate()) {
            Calendar endCal = Calendar.getInstance();
            ZoneDate endZoneDate = zoneRule.getEndDate();
            // clear() zeroes the milliseconds, so endTime falls on a whole second. Month - 1
            // converts to Calendar's zero-based months.
            endCal.clear();
            endCal.set(year, endZoneDate.getMonth() - 1, endZoneDate.getDay(),
                    endZoneDate.getHour(), endZoneDate.getMinute(), endZoneDate.getSecond());
            long endTime = endCal.getTimeInMillis();
            // endDuration is -dstSavings, so this lies before endTime. With 3600 s of savings the
            // window is the hour ending at endTime.
            long endTimeForward = endTime + zoneRule.getEndDuration() * (long) THOUSAND;

            if ((date.getTime() >= endTimeForward) && (date.getTime() < endTime)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the zone info(id and raw offset) of the default time zone.
     *
     * @return ZoneInfo
     */
    public static ZoneInfo getZoneInfo() {
        ZoneInfo zoneInfo = new ZoneInfo();
        TimeZone zone = TimeZone.getDefault();

        String zoneId = zone.getID();
        // Raw offset excludes DST and is converted from ms to seconds, for example 28800000
        // becomes 28800.
        int zoneOffset = zone.getRawOffset() / THOUSAND;

        zoneInfo.setZoneId(zoneId);
        zoneInfo.setZoneOffset(zoneOffset);
        return zoneInfo;
    }

    private static ZoneDate getStartDate(int year, long startTime, long endTime,
                                         boolean isRepeat, int dstSavings) {
        // With isRepeat false, the search finds the first millisecond whose offset leaves the raw
        // offset.
        long time = getStepTime(startTime, endTime, isRepeat, dstSavings);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);

        // Splits savings in seconds into whole hours and minutes, for example 1800 gives 0 and 30.
        int hourOffset = dstSavings / 3600;
        int minuteOffset = (dstSavings % 3600) / 60;
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DATE);
        // The found instant is shown in DST wall time, so the savings are subtracted: 03:00 with
        // one hour of savings becomes 02:00. Negative minutes and hours borrow from the next
        // larger unit.
        int hour = cal.get(Calendar.HOUR_OF_DAY) - hourOffset;
        int minute = cal.get(Calendar.MINUTE) - minuteOffset;
        if (minute < 0) {
            hour--;
            minute += 60;
        }
        if (hour < 0) {
            day--;
            hour = 23;
        }
        return new ZoneDate(year, month, day, hour, minute, cal.get(Calendar.SECOND));
    }

    private static ZoneDate getEndDate(int year, long startTime, long endTime,
                                       boolean isRepeat, int dstSavings) {
        // With isRepeat true, the search finds the first millisecond whose offset leaves raw plus
        // savings.
        long time = getStepTime(startTime, endTime, isRepeat, dstSavings);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);

        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DATE);
        int hourOffset = dstSavings / 3600;
        int minuteOffset = (dstSavings % 3600) / 60;
        // Adds the savings back to the standard-time wall clock, carrying minutes past 59 and
        // hours past 23.
        int hour = cal.get(Calendar.HOUR_OF_DAY) + hourOffset;
        int minute = cal.get(Calendar.MINUTE) + minuteOffset;
        if (minute >= 60) {
            minute -= 60;
            hour++;
        }
        if (hour >= 24) {
            hour -= 24;
            day++;
        }
        return new ZoneDate(year, month, day, hour, minute, cal.get(Calendar.SECOND));
    }

    private static ZoneRule getTimeZoneRuleImpl(int year) {
        TimeZone zone = TimeZone.getDefault();
        // Savings are converted from ms to seconds, for example 3600000 becomes 3600.
        int dstSavings = zone.getDSTSavings() / THOUSAND;
        ZoneRule zoneRule = new ZoneRule();

        boolean useDST = true;
        ZoneDate startDate = null;
        ZoneDate endDate = null;

        if (!zone.useDaylightTime()) {
            useDST = false;
            zoneRule.setUseDST(useDST);
            return zoneRule;
        }
        Calendar startOfYear = Calendar.getInstance();
        startOfYear.set(year, 0, 1, 0, 0, 0);
        Calendar endOfYear = Calendar.getInstance();
        endOfYear.set(year, 11, 31, 23, 59, 59);

        boolean hasStepIn = false;
        boolean hasStepOut = false;

        // i holds the previous midnight. After setStartOfYear moves to the next one, dayTime is
        // that day's length: 23 hours (82800000 ms) means DST starts and 25 hours means it ends.
        for (long i = startOfYear.getTimeInMillis(); i < endOfYear.getTimeInMillis();
             i = startOfYear.getTimeInMillis()) {
            setStartOfYear(startOfYear);

            long dayTime = startOfYear.getTimeInMillis() - i;
            if (dayTime != ONE_DAY) {
                if (dayTime < ONE_DAY) {
                    hasStepIn = true;
                    startDate = getStartDate(year, i, startOfYear.getTimeInMillis(), false, dstSavings);
                }

                if (dayTime > ONE_DAY) {
                    hasStepOut = true;
                    endDate = getEndDate(year, i, startOfYear.getTimeInMillis(), true, dstSavings);
                }

                // The scan stops once both transitions are found; otherwise it runs to December
                // 31.
                if (hasStepIn && hasStepOut) {
                    break;
                }
            }
        }

        // The zone may report DST support and still have no short or long day in this year, in
        // which case it is treated as not using DST.
        if (!hasStepIn && !hasStepOut) {
            useDST = false;
            zoneRule.setUseDST(useDST);
            return zoneRule;
        }

        zoneRule.setUseDST(useDST);
        zoneRule.setStartDate(startDate);
        zoneRule.setEndDate(endDate);
        // The start duration is +savings and the end duration -savings; isRepeatedTime relies on
        // the negative sign.
        zoneRule.setStartDuration(dstSavings);
        zoneRule.setEndDuration(-dstSavings);
        return zoneRule;
    }

    private static void setStartOfYear(Calendar startOfYear) {
        // The hour and minutes are reset after adding a day, so each step lands on the next
        // midnight even across a transition.
        startOfYear.add(Calendar.DATE, 1);
        startOfYear.set(Calendar.HOUR_OF_DAY, 0);
        startOfYear.set(Calendar.MINUTE, 0);
        startOfYear.set(Calendar.SECOND, 0);
    }

    /**
     * Get the dst rule according to the specified year.
     *
     * @param year year
     * @return ZoneRule
     */
    public static ZoneRule getTimeZoneRule(int year) {
        // Years outside 1901 to 3000 give null rather than a rule.
        if (year <= 1900 || year > 3000) {
            return null;
        }
        return getTimeZoneRuleImpl(year);
    }

    /**
     * Returns the first millisecond in [startTime, endTime] whose offset differs from the target
     * offset. The target is the raw offset, plus the savings when isRepeat is true.
     */
    private static long getStepTime(long startTime, long endTime, boolean isRepeat, int dstSavings) {
        long low = startTime;
        long high = endTime;
        TimeZone timeZone = TimeZone.getDefault();
        int offset = timeZone.getRawOffset();
        if (isRepeat) {
            offset += dstSavings * THOUSAND;
        }

        // These two checks handle a transition exactly at startTime or exactly at endTime before
        // searching.
        if (timeZone.getOffset(low) != offset) {
            return low;
        } else if (timeZone.getOffset(high - 1) == offset
                && timeZone.getOffset(high) != offset) {
            return high;
        } else {

            while (low <= high) {
                long middle = (low + high) / 2L;
                // When middle already differs, high shrinks toward it, and the search returns as
                // soon as the millisecond before high still matches.
                if (timeZone.getOffset(middle) != offset) {
                    high = middle;
                    if (timeZone.getOffset(high - 1L) == offset) {
                        return high;
                    }

                } else {
                    low = middle;
                }
            }
        }
        // 0 is returned when no differing millisecond is found in the range.
        return 0L;
    }
}
