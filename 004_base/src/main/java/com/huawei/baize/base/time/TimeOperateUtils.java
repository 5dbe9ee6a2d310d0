package com.huawei.baize.base.time;

import com.huawei.baize.base.common.Conditions;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * 时间运算方法类。主要包括时间段计算，时间段的描述及运算。
 * 一些密切联系业务和时间的业务计算逻辑，请在业务模块时间类中实现
 *
 */
public final class TimeOperateUtils {
    /**
     * 一个星期的天数。
     */
    private static final int WEEKDAYS = 7;
    /**
     * 无效结果的返回值
     */
    private static final int INVALID = -1;

    /**
     * Only static helpers live here, so instances are never created.
     */
    private TimeOperateUtils() {

    }

    /**
     * 返回两个时间的时间差值，返回值含义由参数unit决定
     * {@link java.time.temporal.ChronoUnit#DAYS}表示返回时间差天数，
     * 注意:如果需要按照各个单位分别对齐的时间差(比如ChronoUnit.SECONDS)，请按照实际的需求自定义封装，返回示例:LocalDateTime.of(2019,2,28,1,1,1),LocalDateTime.of(2019,3,1,1,2,2)表示时间差1天，1分
     *
     * @param startDateTime 开始时间
     * @param endDateTime   结束时间
     * @param chronoUnit    返回的时间差单位
     * @return 时间差，单位在chronoUnit
     */
    public static long timePeriod(LocalDateTime startDateTime, LocalDateTime endDateTime, ChronoUnit chronoUnit) {
        Objects.requireNonNull(startDateTime);
        Objects.requireNonNull(endDateTime);
        Objects.requireNonNull(chronoUnit);
        // between counts only whole units and truncates toward zero. The result is negative when
        // end is before start. From 2019-02-28T01:01:01 to 2019-03-01T01:02:02 it gives 1 for
        // DAYS, 1441 for MINUTES and 86461 for SECONDS.
        return chronoUnit.between(startDateTime, endDateTime);
    }


    /**
     * 返回两个时间的时间差
     *
     * @param startDateTime 开始时间 例如：2018-08-23 19:48:11
     * @param endDateTime   结束时间 例如：2015-10-23 15:30:00
     * @param pattern       时间的格式
     * @param chronoUnit    返回的时间差单位
     * @return 时间差
     */
    public static long timePeriod(String startDateTime, String endDateTime, String pattern, ChronoUnit chronoUnit) {
        // Both strings must match the same pattern, including time fields. The difference is in
        // wall time, with no zone involved.
        LocalDateTime start = TimeConvertUtils.dateTimeStringToLocalDateTime(startDateTime, pattern);
        LocalDateTime end = TimeConvertUtils.dateTimeStringToLocalDateTime(endDateTime, pattern);
        return timePeriod(start, end, chronoUnit);
    }

    /**
     * 返回两个epoch milliseconds时间的时间差
     *
     * @param startTimeStamp 开始时间 一般为较小时间戳
     * @param endTimeStamp   结束时间 一般为较大的时间戳
     * @param chronoUnit     返回的时间差单位
     * @return 时间差
     */
    public static long timePeriod(long startTimeStamp, long endTimeStamp, ChronoUnit chronoUnit) {
        // Timestamps become system-default wall times before measuring. Across a daylight-saving
        // change, HOURS counts wall hours: one elapsed hour spanning a spring-forward shows as 2.
        LocalDateTime start = TimeConvertUtils.longToLocalDateTime(startTimeStamp);
        LocalDateTime end = TimeConvertUtils.longToLocalDateTime(endTimeStamp);
        return timePeriod(start, end, chronoUnit);
    }


    /**
     * 对当前时间进行加法
     *
     * @param len        加上的数量
     * @param chronoUnit 时间单位
     * @return 计算结果
     */
    public static LocalDateTime plusFromCurTime(long len, ChronoUnit chronoUnit) {
        LocalDateTime localDateTime = LocalDateTime.now();
        return plusFromLocalDateTime(localDateTime, len, chronoUnit);
    }

    /**
     * 对时间进行加法
     *
     * @param localDateTime 传入的时间
     * @param len           加上的数量
     * @param chronoUnit    时间单位
     * @return 计算结果
     */
    public static LocalDateTime plusFromLocalDateTime(LocalDateTime localDateTime, long len, ChronoUnit chronoUnit) {
        Objects.requireNonNull(localDateTime);
        Objects.requireNonNull(chronoUnit);
        // Month and year arithmetic clamps to the last valid day, so the 31st plus 1 MONTHS lands
        // on the 30th or on February's last day. Units such as FOREVER throw.
        return localDateTime.plus(len, chronoUnit);
    }

    /**
     * 对当前时间进行减法
     *
     * @param len        要减的数量
     * @param chronoUnit 时间单位
     * @return 计算结果
     */
    public static LocalDateTime minusFromCurTime(long len, ChronoUnit chronoUnit) {
        LocalDateTime localDateTime = LocalDateTime.now();
        return minusFromLocalDateTime(localDateTime, len, chronoUnit);
    }

    /**
     * 对传入的时间进行减法
     *
     * @param localDateTime 传入的时间
     * @param len           要减的数量
     * @param chronoUnit    时间单位
     * @return 计算结果
     */
    public static LocalDateTime minusFromLocalDateTime(LocalDateTime localDateTime, long len, ChronoUnit chronoUnit) {
        return localDateTime.minus(len, chronoUnit);
    }


    /**
     * 当前时间之后的下一个指定星期几
     *
     * @param dayOfWeek 以表示星期中的天,如DayOfWeek.WEDNESDAY
     * @return 当前时间之后的下一个指定星期几(不包含当天) ，格式:2018-08-16
     */
    public static LocalDate nextDayOfWeekFromCurTime(DayOfWeek dayOfWeek) {
        Objects.requireNonNull(dayOfWeek);
        // next() is strictly after today. Asking for today's weekday returns the date seven days
        // ahead.
        return LocalDate.now().with(TemporalAdjusters.next(dayOfWeek));
    }

    /**
     * 上一周中的指定星期几
     *
     * @param dayOfWeek 以表示星期中的天,如DayOfWeek.WEDNESDAY
     * @return 上一周中的指定星期几，格式:2018-08-16
     */
    public static LocalDate previousDayOfWeekFromCurTime(DayOfWeek dayOfWeek) {
        Objects.requireNonNull(dayOfWeek);
        // Weeks run Monday (1) to Sunday (7). Subtracting 7 minus the gap between the weekdays
        // lands in the previous Monday–Sunday week. On a Wednesday (3), Monday (1) goes back 9
        // days, Friday (5) goes back 5 days and Wednesday goes back 7.
        return LocalDate.now()
                .with(temporal ->
                        temporal.minus(WEEKDAYS - (dayOfWeek.getValue() - temporal.get(ChronoField.DAY_OF_WEEK)),
                                ChronoUnit.DAYS));
    }

    /**
     * 本周中的指定星期几
     *
     * @param dayOfWeek 以表示星期中的天,如DayOfWeek.WEDNESDAY
     * @return 本周中的指定星期几，(包含当天)格式:2018-08-16
     */
    public static LocalDate dayOfWeekFromCurTime(DayOfWeek dayOfWeek) {
        Objects.requireNonNull(dayOfWeek);
        // Subtracting the negated gap moves forward or back within the current Monday–Sunday week.
        // On a Wednesday, Friday gives +2 days, Monday gives −2 and Wednesday gives today.
        return LocalDate.now()
                .with(temporal ->
                temporal.minus(-(dayOfWeek.getValue() - temporal.get(ChronoField.DAY_OF_WEEK)), ChronoUnit.DAYS)
        );
    }


    /**
     * 下个月的第几天
     *
     * @param day 以表示月份中的天，例如1表示一号
     * @return 返回下个月第几天的日期，格式:2018-08-16，如果下个月没有该日期则抛出DateTimeException
     */
    public static LocalDate nextDayOfMonthFromCurTime(int day) {
        // The month shift comes first, so validity is checked against next month's length. Day 31
        // throws when next month has 30 days. Values outside 1..31 always throw.
        return LocalDate.now().plusMonths(1).withDayOfMonth(day);
    }

    /**
     * 上个月的第几天
     *
     * @param day 以表示月份中的天，例如1表示一号
     * @return 返回上个月第几天的日期，格式:2018-08-16，如果上个月没有该日期则抛出DateTimeException
     */
    public static LocalDate previousDayOfMonthFromCurTime(int day) {
        // The month shift comes first, so validity is checked against last month's length, e.g.
        // day 30 throws when last month is February.
        return LocalDate.now().minusMonths(1).withDayOfMonth(day);
    }

    /**
     * 当月中的某一天
     *
     * @param day 以表示月份中的天，例如1表示一号
     * @return 本月中的某一天，格式:2018-08-16，如果本月没有该日期则抛出DateTimeException
     */
    public static LocalDate dayOfMonthFromCurTime(int day) {
        // Throws DateTimeException for a day past this month's length or outside 1..31.
        return LocalDate.now().withDayOfMonth(day);
    }


    /**
     * 获取这个月的天数
     *
     * @param yearMonth 年月字符串
     * @param pattern   日期格式
     * @return 本月总天数
     */
    public static int getDaysByYearMonth(String yearMonth, String pattern) {
        // 日期非空检查
        Conditions.requireArgument(StringUtils.isNoneBlank(yearMonth));
        // This formatter uses the JVM default locale, unlike TimeConvertUtils, so text month names
        // parse according to that locale.
        Conditions.requireArgument(StringUtils.isNoneBlank(pattern));
        // 转换日期格式
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern(pattern);

        // 根据输入日期创建一个YearMonth
        YearMonth ym = YearMonth.parse(yearMonth, dateTimeFormatter);
        // 从YearMonth拿到本月总天数
        return null == ym ? INVALID : ym.lengthOfMonth();
    }

    /**
     * 获取本月开始和结束日期
     *
     * @param yearMonth 指定返回的某个月份的
     * @return 本月开始和结束日期
     */
    public static List<LocalDate> getMonthScope(YearMonth yearMonth) {
        Objects.requireNonNull(yearMonth);
        // The list always holds exactly two entries: index 0 is day 1 and index 1 is the last day.
        // February of a leap year gives day 1 and day 29. A new list is returned on each call.
        List<LocalDate> list = new ArrayList<>();
        // 获得开始时间
        list.add(yearMonth.atDay(1));
        // 获得结束时间
        list.add(yearMonth.atEndOfMonth());
        return list;
    }


    /**
     * 获取本月开始和结束日期
     *
     * @return 本月开始和结束日期
     */
    public static List<LocalDate> getMonthScope() {
        // Uses the current month in the system default zone.
        return getMonthScope(YearMonth.now());
    }


    /**
     * 获取本月开始和结束日期
     *
     * @param yearMonth 当前要获取开始和结束日期的年月
     * @param pattern   日期格式
     * @return 本月开始和结束日期
     */
    public static List<LocalDate> getMonthScope(String yearMonth, String pattern) {
        //非空检查
        Conditions.requireArgument(StringUtils.isNoneBlank(yearMonth));
        Conditions.requireArgument(StringUtils.isNoneBlank(pattern));
        //转换日期格式
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern(pattern);

        // The pattern must cover year and month, such as yyyy-MM. Otherwise parse throws
        // DateTimeParseException.
        YearMonth ym = YearMonth.parse(yearMonth, dateTimeFormatter);
        return getMonthScope(ym);
    }

    /**
     * 获取本月开始和结束日期
     *
     * @param year  要获取开始和结束日期的年
     * @param month 要获取开始和结束日期的月份，从1月开始算
     * @return 本月开始和结束日期
     */
    public static List<LocalDate> getMonthScope(int year, int month) {
        // The month must be 1..12, otherwise YearMonth.of throws DateTimeException.
        YearMonth yearMonth = YearMonth.of(year, month);
        return getMonthScope(yearMonth);
    }


    /**
     * 获取日期的时间间隔
     *
     * @param startDate  起始日期
     * @param endDate    终止日期
     * @param chronoUnit 时间间隔单位
     * @return 日期间隔，单位由chronoUnit决定
     */
    public static long datePeriod(LocalDate startDate, LocalDate endDate, ChronoUnit chronoUnit) {
        Objects.requireNonNull(startDate);
        Objects.requireNonNull(endDate);
        Objects.requireNonNull(chronoUnit);
        // Units finer than DAYS throw UnsupportedTemporalTypeException for LocalDate. MONTHS
        // counts only complete months, so from the 31st of one month to the 28th of the next gives
        // 0.
        return chronoUnit.between(startDate, endDate);
    }

    /**
     * 获取日期的时间间隔
     *
     * @param startDate  起始日期
     * @param endDate    终止日期
     * @param pattern    日期格式
     * @param chronoUnit 时间间隔单位
     * @return 日期间隔，单位由chronoUnit决定
     */
    public static long datePeriod(String startDate, String endDate, String pattern, ChronoUnit chronoUnit) {
        // Both strings must be date-only and use the same pattern.
        LocalDate startLd = TimeConvertUtils.localDateStringToLocalDate(startDate, pattern);
        LocalDate endLd = TimeConvertUtils.localDateStringToLocalDate(endDate, pattern);
        return datePeriod(startLd, endLd, chronoUnit);
    }

}
