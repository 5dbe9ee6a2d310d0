package com.huawei.baize.base.time;

import com.huawei.baize.base.common.Conditions;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * 时间转换方法类。
 * 由于JDK8中的LocalDateTime、LocalDate、ZonedDateTime、Instant基本涵盖了常用的时间信息，(Date、Calendar时间类除了序列化的业务场景可以使用，其它场景不推荐使用。)
 * 所以这里提供了各个时间类之间的相互转换方法。(Date、Calendar时间相关转换方法参考本类提供的{@link #dateToLocalDateTime},{@link #longToDate} 等。)
 * <p>
 * 时间戳使用epoch milliseconds(单位：毫秒)
 * </p>
 *
 */
public final class TimeConvertUtils {
    /**
     * With Locale.ENGLISH the trailing E field gives an English short day name such as "Tue",
     * whatever the JVM locale is.
     */
    private static final String PATTEN = "yyyy-MM-dd HH:mm:ss E";

    private static final String NOWEEK_PATTEN = "yyyy-MM-dd HH:mm:ss";

    /**
     * Only static helpers live here, so instances are never created.
     */
    private TimeConvertUtils() {

    }


    /**
     * 获取当前的时间信息，pattern:'yyyy-MM-dd HH:mm:ss'
     * 示例:2018-08-14 12:00:00
     *
     * @return 当前时间的字符串
     */
    public static String getLocalDateTimeNowNoWeek() {
        return getLocalDateTimeNow(NOWEEK_PATTEN);
    }


    /**
     * 获取当前的时间信息，pattern:'yyyy-MM-dd HH:mm:ss E'
     * 示例:2018-08-14 12:00:00 Tue
     *
     * @return 当前时间的字符串
     */
    public static String getLocalDateTimeNow() {
        return getLocalDateTimeNow(PATTEN);
    }

    /**
     * 获取当前的时间信息，pattern 定制
     *
     * @param pattern 转换格式，例如：yyMMdd
     * @return 当前时间的字符串
     */
    public static String getLocalDateTimeNow(String pattern) {
        // Reads the wall clock in the system default zone, so the same instant gives different
        // text on hosts with different zones.
        LocalDateTime localDateTime = LocalDateTime.now();
        return localDateTimeToString(localDateTime, pattern);
    }



    /**
     * 当前时间转为java.util.Date默认时区
     *
     * @return 当前时间的java.util.Date类型
     */
    public static Date getLocalDateTimeToDate() {
        LocalDateTime localDateTime = LocalDateTime.now();
        return localDateTimeToDate(localDateTime);
    }


    /**
     * 将传入时间所在月份的1号0点0分转化为毫秒数，表示方式为epoch milliseconds，使用默认时区
     *
     * @param localDateTime 传入日期
     * @return 该月份的1号的0点0分的毫秒数
     */
    public static long localDateTimeByCurMonthAndFirstDay(LocalDateTime localDateTime) {
        return localDateTimeByCurMonthAndFirstDay(localDateTime, ZoneId.systemDefault());
    }

    /**
     * 将传入时间所在月份的1号0点0分转化为毫秒数，表示方式为epoch milliseconds
     *
     * @param localDateTime 传入日期
     * @param zoneId        时间区域
     * @return 该月份的1号的0点0分的毫秒数
     */
    public static long localDateTimeByCurMonthAndFirstDay(LocalDateTime localDateTime, ZoneId zoneId) {
        // The zone is needed because the start of a day is an instant only once a zone is chosen.
        Objects.requireNonNull(localDateTime);
        Objects.requireNonNull(zoneId);
        // Any day of the month collapses to day 1, so the 15th at 10:00 and the 1st at 00:00 give
        // the same millis. atStartOfDay uses the first valid time of that day, which is later than
        // 00:00 when a daylight-saving gap skips midnight.
        return localDateTime.toLocalDate().withDayOfMonth(1)
                .atStartOfDay(zoneId)
                .toInstant().toEpochMilli();
    }



    /**
     * 将LocalDateTime类型的时间转化为指定格式的字符串。
     * 废弃:方法名拼写有误，请使用localDateTimeToString。
     *
     * @param localDateTime 传入时间
     * @param pattern       转换格式，例如：yyMMdd
     * @return 转化后的字符串
     */
    @Deprecated
    public static String localDateTimeToSting(LocalDateTime localDateTime, String pattern) {
        return localDateTimeToString(localDateTime, pattern);
    }

    /**
     * 将LocalDateTime类型的时间转化为指定格式的字符串。
     *
     * @param localDateTime 传入时间
     * @param pattern       转换格式，例如：yyMMdd
     * @return 转化后的字符串
     */
    public static String localDateTimeToString(LocalDateTime localDateTime, String pattern) {
        Objects.requireNonNull(localDateTime);
        Conditions.requireArgument(StringUtils.isNotBlank(pattern));

        // The locale is pinned so that text fields such as E or MMM do not depend on the JVM
        // default locale. A pattern that asks for a zone or offset (z, XXX) throws a
        // DateTimeException here, because LocalDateTime carries neither.
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH);
        return localDateTime.format(dtf);



    }


    /**
     * 将LocalDate类型的时间转化为指定格式的字符串。
     *
     * @param localDate 传入时间
     * @param pattern   转换格式，例如：yyMMdd
     * @return 转化后的字符串
     */
    public static String localDateToString(LocalDate localDate, String pattern) {
        Objects.requireNonNull(localDate);
        Conditions.requireArgument(StringUtils.isNotBlank(pattern));

        // A pattern with time fields (HH, mm) throws here, because LocalDate has no time of day.
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH);
        return localDate.format(dtf);
    }

    /**
     * LocalDateTime转化为指定时区对应的时间ZonedDateTime，并格式化为对应的时间样式
     *
     * @param localDateTime 传入的时间
     * @param pattern       时间格式
     * @param zoneId        时区
     * @return 特定时区的时间ZonedDateTime格式化后的字符串
     */
    public static String localDateTimeToZonedDateTimeString(LocalDateTime localDateTime, String pattern, ZoneId zoneId) {
        Objects.requireNonNull(localDateTime);
        Conditions.requireArgument(StringUtils.isNotBlank(pattern));
        Objects.requireNonNull(zoneId);

        // Attaching the zone lets zone and offset fields in the pattern print. A local time in a
        // daylight-saving gap moves forward by the gap length. One in an overlap takes the earlier
        // offset.
        ZonedDateTime zonedDateTime = localDateTime.atZone(zoneId);
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH);
        return zonedDateTime.format(dtf);
    }

    /**
     * LocalDateTime在默认时区的时间，并格式化为对应的字符串
     *
     * @param localDateTime 传入的时间
     * @param pattern       时间格式
     * @return 特定时区的时间ZonedDateTime格式化后的字符串
     */
    public static String localDateTimeToZonedDateTimeString(LocalDateTime localDateTime, String pattern) {
        return localDateTimeToZonedDateTimeString(localDateTime, pattern, ZoneId.systemDefault());
    }

    /**
     * 将LocalDateTime类型的时间转化为timestamp，并且按照特定的单位进行向下取整。具体传入的单位视所需精度而定，例如不要求到秒，就可以传入ChronoUnit.MINUTES
     * 具体的单位的定义，参考ChronoUnit中属性说明，比如{@link java.time.temporal.ChronoUnit#MINUTES}，表示对时间取整到分钟。
     *
     * @param localDateTime 传入的时间
     * @param chronoUnit    时间单位
     * @return timestamp
     */
    public static long localDateTimeToLongByCutDown(LocalDateTime localDateTime, ChronoUnit chronoUnit) {
        return localDateTimeToLongByCutDown(localDateTime, chronoUnit, ZoneId.systemDefault());
    }

    /**
     * 将LocalDateTime类型的时间转化为timestamp，并且按照特定的单位进行向下取整。具体传入的单位视所需精度而定，例如不要求到秒，就可以传入ChronoUnit.MINUTES
     * 具体的单位的定义，参考ChronoUnit中属性说明，比如{@link java.time.temporal.ChronoUnit#MINUTES}，表示对时间取整到分钟。
     *
     * @param localDateTime 传入的时间
     * @param chronoUnit    时间单位
     * @param zoneId        时区
     * @return timestamp
     */
    public static long localDateTimeToLongByCutDown(LocalDateTime localDateTime, ChronoUnit chronoUnit, ZoneId zoneId) {
        Objects.requireNonNull(localDateTime);
        Objects.requireNonNull(chronoUnit);
        Objects.requireNonNull(zoneId);

        // Truncation runs before the zone is applied, so the result is local wall time cut down,
        // e.g. 10:37:52.123 with MINUTES becomes 10:37:00.000. Units longer than a day, such as
        // WEEKS or MONTHS, throw UnsupportedTemporalTypeException.
        return localDateTime.truncatedTo(chronoUnit).atZone(zoneId).toInstant().toEpochMilli();
    }


    /**
     * LocalDateTime按指定时区转化为java.util.Date
     *
     * @param localDateTime 传入的时间
     * @param zoneId        时区
     * @return java.util.Date类型的时间
     */
    public static Date localDateTimeToDate(LocalDateTime localDateTime, ZoneId zoneId) {
        Objects.requireNonNull(localDateTime);
        Objects.requireNonNull(zoneId);
        // The zone decides which instant the wall time means. The same LocalDateTime gives Dates
        // eight hours apart for UTC and +08:00.
        return Date.from(localDateTime.atZone(zoneId).toInstant());
    }

    /**
     * LocalDateTime按默认时区转化为java.util.Date
     *
     * @param localDateTime 传入的时间
     * @return java.util.Date类型的时间
     */
    public static Date localDateTimeToDate(LocalDateTime localDateTime) {
        return localDateTimeToDate(localDateTime, ZoneId.systemDefault());
    }

    /**
     * 将ZonedDateTime类型的时间转化为timestamp毫秒单位表示
     * 注意:
     * 该方法是为了接受字符串表示的ZonedDateTime对象所在的时区与你当前绑定的时区有偏差的情况，如果你转化后的时间结果不符预期，请使用longToZonedDateTimeString方法。
     * <p>
     *     解释:
     *     当字符串是一个不带时区的时间，例如"2019-07-01T10:11:55"，由于zonedDateTime是绑定时区，所以该字符串不可解析为ZonedDateTime类型对象
     *     当字符串是一个带有其他时区的时间，例如"2019-07-01T10:11:55+08:00"，此时解析的ZonedDateTime，它绑定的时区是+08:00，时间相对+08:00时区而言依然是10:11:55
     * </p>
     *
     * @param zonedDateTimeString ZonedDateTime类型的字符串
     * @param pattern             日期格式
     * @return ZonedDateTime时间毫秒单位表示
     */
    public static long zonedDateTimeStringToLong(String zonedDateTimeString, String pattern) {
        Conditions.requireArgument(StringUtils.isNotBlank(zonedDateTimeString));
        Conditions.requireArgument(StringUtils.isNotBlank(pattern));

        // The pattern must contain a zone or offset field (e.g. XXX or VV), otherwise
        // ZonedDateTime.parse throws DateTimeParseException. The offset in the text wins over the
        // system zone. "2019-07-01T10:11:55+08:00" gives the millis of 02:11:55 UTC.
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH);
        ZonedDateTime zonedDateTime = ZonedDateTime.parse(zonedDateTimeString, dtf);
        return null == zonedDateTime ? 0 : zonedDateTime.toInstant().toEpochMilli();
    }

    /**
     * localDateTimeString转化为timestamp毫秒单位表示,默认时区
     * 给定一个时间字符串，根据它解析后的时间对象，转化为long类型
     * 注意:
     * 该方法没有检查字符串中的时区与你当前绑定的时区，如果时区有偏差的情况，请使用longToZonedDateTimeString方法。
     *
     * @param localDateTime 字符串类型的时间
     * @param pattern       日期格式
     * @return LocalDateTime时间毫秒单位表示
     */
    public static long dateTimeStringToLong(String localDateTime, String pattern) {
        return dateTimeStringToLong(localDateTime, pattern, ZoneId.systemDefault());
    }


    /**
     * localDateTimeString转化为timestamp毫秒单位表示
     * 给定一个时间字符串，根据它解析后的时间对象，转化为long类型
     * 注意:
     * 该方法没有检查字符串中的时区与你当前绑定的时区，如果时区有偏差的情况，请使用longToZonedDateTimeString方法。
     *
     * @param localDateTime 字符串类型的时间
     * @param pattern       日期格式
     * @param zoneId        时区
     * @return LocalDateTime时间毫秒单位表示
     */
    public static long dateTimeStringToLong(String localDateTime, String pattern, ZoneId zoneId) {
        LocalDateTime ldt = dateTimeStringToLocalDateTime(localDateTime, pattern, zoneId);
        // The zone is applied after parsing, so identical text yields different millis per zone.
        // Daylight-saving gaps and overlaps resolve as in atZone.
        return null == ldt ? 0 : ldt.atZone(zoneId).toInstant().toEpochMilli();
    }


    /**
     * localDateTimeString转化为LocalDateTime对象
     * 给定一个时间字符串，根据它解析后的时间对象，转化为LocalDateTime类型
     * 注意:
     * 该方法没有检查字符串中的时区与你当前绑定的时区，如果时区有偏差的情况，请使用longToZonedDateTimeString方法。
     *
     * @param localDateTime 字符串类型的时间
     * @param pattern       日期格式
     * @param zoneId        时区
     * @return LocalDateTime时间
     */
    public static LocalDateTime dateTimeStringToLocalDateTime(String localDateTime, String pattern, ZoneId zoneId) {
        Conditions.requireArgument(StringUtils.isNotBlank(localDateTime));
        Conditions.requireArgument(StringUtils.isNotBlank(pattern));
        Objects.requireNonNull(zoneId);
        // Parsing ignores the zone. The pattern must include time fields, since a date-only
        // pattern cannot build a LocalDateTime and throws DateTimeParseException. An invalid
        // pattern throws IllegalArgumentException from ofPattern.
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH);
        return LocalDateTime.parse(localDateTime, dtf);
    }

    /**
     * localDateTimeString转化为LocalDateTime对象,使用默认时区
     * 给定一个时间字符串，根据它解析后的时间对象，转化为LocalDateTime类型
     * 注意:
     * 该方法没有检查字符串中的时区与你当前绑定的时区，如果时区有偏差的情况，请使用longToZonedDateTimeString方法。
     *
     * @param localDateTime 字符串类型的时间
     * @param pattern       日期格式
     * @return LocalDateTime时间
     */
    public static LocalDateTime dateTimeStringToLocalDateTime(String localDateTime, String pattern) {
        return dateTimeStringToLocalDateTime(localDateTime, pattern, ZoneId.systemDefault());
    }

    /**
     * dateTimeString转化为LocalDate对象
     *
     * @param localDateTime 字符串类型的时间
     * @param pattern       日期格式
     * @return LocalDate时间
     */
    public static LocalDate dateTimeStringToLocalDate(String localDateTime, String pattern) {
        Conditions.requireArgument(StringUtils.isNotBlank(localDateTime));
        Conditions.requireArgument(StringUtils.isNotBlank(pattern));
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH);
        // The text must carry a time of day even though only the date is kept. For date-only text
        // use localDateStringToLocalDate.
        return LocalDateTime.parse(localDateTime, dtf).toLocalDate();
    }

    /**
     * dateTimeString摘取日期信息
     * 例如摘取日期信息的格式为MM/dd/yyyy时，结果形如05/11/2018
     *
     * @param localDateTime 字符串类型的时间
     * @param pattern       日期格式
     * @param datePattern   摘取日期信息的格式
     * @return 日期字符串
     */
    public static String dateTimeStringToLocalDateString(String localDateTime, String pattern, String datePattern) {
        // The output pattern is checked first, so a blank one fails before any parsing work is
        // done.
        Conditions.requireArgument(StringUtils.isNotBlank(datePattern));
        LocalDate ld = dateTimeStringToLocalDate(localDateTime, pattern);
        return localDateToString(ld, datePattern);
    }


    /**
     * localDateString转化为LocalDateTime对象，时分秒为0点整
     * 给定一个时间字符串，根据它解析后的时间对象，转化为LocalDateTime类型
     * 注意:
     * 该方法没有检查字符串中的时区与你当前绑定的时区，如果时区有偏差的情况，请使用longToZonedDateTimeString方法。
     *
     * @param localDate 字符串类型的时间
     * @param pattern   日期格式
     * @return LocalDateTime时间
     */
    public static LocalDateTime localDateStringToLocalDateTime(String localDate, String pattern) {
        LocalDate ld = localDateStringToLocalDate(localDate, pattern);
        // The result is local midnight with no zone attached.
        return ld.atStartOfDay();
    }

    /**
     * localDateString转化为LocalDate对象
     * 给定一个时间字符串，根据它解析后的时间对象，转化为LocalDate类型
     * 注意:
     * 该方法没有检查字符串中的时区与你当前绑定的时区，如果时区有偏差的情况，请使用longToZonedDateTimeString方法。
     *
     * @param localDate 字符串类型的时间
     * @param pattern   日期格式
     * @return LocalDate时间
     */
    public static LocalDate localDateStringToLocalDate(String localDate, String pattern) {
        Conditions.requireArgument(StringUtils.isNotBlank(localDate));
        Conditions.requireArgument(StringUtils.isNotBlank(pattern));
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH);
        // The pattern must not include time fields, otherwise LocalDate.parse throws
        // DateTimeParseException.
        return LocalDate.parse(localDate, dtf);
    }

    /**
     * localDateTimeString转化为java.util.Date对象
     * 给定一个时间字符串，根据它解析后的时间对象，转化为java.util.Date对象类型
     * 注意:
     * 该方法按传入的时区解释字符串表示的时间。
     *
     * @param localDateTimeString 字符串类型的时间
     * @param pattern             日期格式
     * @param zoneId              时区
     * @return java.util.Date时间
     */
    public static Date dateTimeStringToDate(String localDateTimeString, String pattern, ZoneId zoneId) {
        Objects.requireNonNull(zoneId);
        LocalDateTime ldt = dateTimeStringToLocalDateTime(localDateTimeString, pattern, zoneId);
        // The same zone used for the null check decides the instant stored in the Date.
        return null == ldt ? null : Date.from(ldt.atZone(zoneId).toInstant());
    }

    /**
     * localDateTimeString转化为java.util.Date对象
     * 给定一个时间字符串，根据它解析后的时间对象，转化为java.util.Date对象类型
     * 注意:
     * 该方法按默认时区解释字符串表示的时间。
     *
     * @param localDateTimeString 字符串类型的时间
     * @param pattern             日期格式
     * @return java.util.Date时间
     */
    public static Date dateTimeStringToDate(String localDateTimeString, String pattern) {
        return dateTimeStringToDate(localDateTimeString, pattern, ZoneId.systemDefault());
    }

    /**
     * timestamp转化为LocalDateTime对象
     *
     * @param timestamp 时间戳
     * @param zoneId    时区
     * @return LocalDateTime时间
     */
    public static LocalDateTime longToLocalDateTime(long timestamp, ZoneId zoneId) {
        Objects.requireNonNull(zoneId);
        // Negative timestamps are accepted and give times before 1970. The zone is dropped from
        // the result, so the LocalDateTime cannot be turned back into the same millis without it.
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), zoneId);
    }

    /**
     * timestamp转化为LocalDateTime对象
     *
     * @param timestamp 时间戳
     * @return LocalDateTime时间
     */
    public static LocalDateTime longToLocalDateTime(long timestamp) {
        return longToLocalDateTime(timestamp, ZoneId.systemDefault());
    }

    /**
     * timestamp格式化，依据hour(小时)(24小时制)(mm分)(ss秒)(yyyy年)(MM月)(dd日)
     *
     * @param timestamp 时间戳
     * @param pattern   转换格式
     * @param zoneId    时区
     * @return 转换后的字符串
     */
    public static String longToLocalDateTimeString(long timestamp, String pattern, ZoneId zoneId) {
        Conditions.requireArgument(StringUtils.isNotBlank(pattern));
        LocalDateTime ldt = longToLocalDateTime(timestamp, zoneId);
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH);
        // The pattern may use only date and time fields. Zone or offset fields throw because the
        // zone was dropped. Use longToZonedDateTimeString for those.
        return ldt.format(dtf);
    }

    /**
     * timestamp格式化，依据hour(小时)(24小时制)(mm分)(ss秒)(yyyy年)(MM月)(dd日)
     *
     * @param timestamp 时间戳
     * @param pattern   转换格式
     * @return 转换后的字符串
     */
    public static String longToLocalDateTimeString(long timestamp, String pattern) {
        return longToLocalDateTimeString(timestamp, pattern, ZoneId.systemDefault());
    }


    /**
     * timestamp毫秒表示转化为ZonedDateTime
     *
     * @param timestamp 传入的时间毫秒
     * @param zoneId    时区
     * @return ZonedDateTime时间
     */
    public static ZonedDateTime longToZonedDateTime(long timestamp, ZoneId zoneId) {
        Objects.requireNonNull(zoneId);
        return ZonedDateTime.ofInstant(Instant.ofEpochMilli(timestamp), zoneId);
    }

    /**
     * timestamp毫秒表示转化为ZonedDateTime
     *
     * @param timestamp 传入的时间毫秒
     * @return ZonedDateTime时间
     */
    public static ZonedDateTime longToZonedDateTime(long timestamp) {
        return longToZonedDateTime(timestamp, ZoneId.systemDefault());
    }


    /**
     * 将timestamp毫秒单位表示转化为ZonedDateTime类型，并格式化对应的字符串
     *
     * @param timestamp 传入的时间毫秒
     * @param pattern   时间格式
     * @return 转化后的字符串
     */
    public static String longToZonedDateTimeString(long timestamp, String pattern) {
        return longToZonedDateTimeString(timestamp, pattern, ZoneId.systemDefault());
    }

    /**
     * 将timestamp毫秒单位表示转化为ZonedDateTime类型，在指定时区并格式化对应的字符串
     *
     * @param timestamp 传入的时间毫秒
     * @param pattern   时间格式
     * @param zoneId    时区
     * @return 转化后的字符串
     */
    public static String longToZonedDateTimeString(long timestamp, String pattern, ZoneId zoneId) {
        Conditions.requireArgument(StringUtils.isNotBlank(pattern));
        Objects.requireNonNull(zoneId);
        // Unlike longToLocalDateTimeString, the zone stays attached, so patterns with z or XXX
        // work.
        ZonedDateTime zonedDateTime = Instant.ofEpochMilli(timestamp).atZone(zoneId);
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH);
        return zonedDateTime.format(dtf);
    }

    /**
     * timestamp时间转化java.util.Date对象
     *
     * @param timestamp 时间戳
     * @param zoneId    时区
     * @return Date时间
     */
    public static Date longToDate(long timestamp, ZoneId zoneId) {
        Objects.requireNonNull(zoneId);
        return Date.from(Instant.ofEpochMilli(timestamp));
    }


    /**
     * timestamp时间转化java.util.Date对象
     *
     * @param timestamp 时间戳
     * @return Date时间
     */
    public static Date longToDate(long timestamp) {
        return longToDate(timestamp, ZoneId.systemDefault());
    }

    /**
     * java.util.Date对象转化为LocalDateTime
     *
     * @param date java.util.Date
     * @return LocalDateTime时间
     */
    public static LocalDateTime dateToLocalDateTime(Date date) {
        return dateToLocalDateTime(date, ZoneId.systemDefault());
    }

    /**
     * java.util.Date对象转化为LocalDateTime
     *
     * @param date   java.util.Date
     * @param zoneId 时区
     * @return LocalDateTime时间
     */
    public static LocalDateTime dateToLocalDateTime(Date date, ZoneId zoneId) {
        Objects.requireNonNull(date);
        Objects.requireNonNull(zoneId);
        // Date holds only an instant, so the zone alone decides the wall time produced.
        return LocalDateTime.ofInstant(date.toInstant(), zoneId);
    }




    /**
     * java.util.Date对象转化为日期字符串
     *
     * @param date      java.util.Date
     * @param pattern   日期格式
     * @param zoneId    时区
     * @return 时间字符串
     */
    public static String dateToLocalDateTimeString(Date date, String pattern, ZoneId zoneId) {
        Objects.requireNonNull(date);
        // Date.getTime gives the same epoch millis this class uses everywhere.
        return longToLocalDateTimeString(date.getTime(), pattern, zoneId);
    }


    /**
     * java.util.Date对象转化为日期字符串
     *
     * @param date    java.util.Date
     * @param pattern 日期格式
     * @return 时间字符串
     */
    public static String dateToLocalDateTimeString(Date date, String pattern) {
        return dateToLocalDateTimeString(date, pattern, ZoneId.systemDefault());
    }

    /**
     * java.util.Date对象转为ZonedDateTime
     *
     * @param date   java.util.Date
     * @param zoneId 转化后的时区
     * @return ZonedDateTime
     */
    public static ZonedDateTime dateToZonedDateTime(Date date, ZoneId zoneId) {
        Objects.requireNonNull(date);
        return longToZonedDateTime(date.getTime(), zoneId);
    }
    /**
     * java.util.Date对象转为ZonedDateTime
     *
     * @param date java.util.Date
     * @return ZonedDateTime
     */
    public static ZonedDateTime dateToZonedDateTime(Date date) {
        return dateToZonedDateTime(date, ZoneId.systemDefault());
    }
    /**
     * java.util.Date对象转化为日期字符串
     * @param date java.util.Date
     * @param pattern 日期格式
     * @param zoneId 时区
     * @return 时间字符串
     */
    public static String dateToZonedDateTimeString(Date date, String pattern,ZoneId zoneId) {
        Objects.requireNonNull(date);
        // The Date is reduced to epoch millis and then formatted with the zone kept, so zone
        // fields in the pattern are allowed.
        return longToZonedDateTimeString(date.getTime(), pattern,zoneId);
    }
    /**
     * java.util.Date对象转化为日期字符串
     * @param date java.util.Date
     * @param pattern 日期格式
     * @return 时间字符串
     */
    public static String dateToZonedDateTimeString(Date date, String pattern) {
        Objects.requireNonNull(date);
        return longToZonedDateTimeString(date.getTime(), pattern,ZoneId.systemDefault());
    }



}
