/*
 * Collects string conversions in one class: hex encoding, number and boolean parsing with fallback
 * defaults, joining and splitting lists and arrays, and padding. Most methods forward to the
 * package-private helpers with their arguments in the same order, and the overloads without a
 * radix parse in decimal. Only objectToString, leftAppend and rightAppend do their work here.
 */
package com.huawei.baize.base.string;

import com.huawei.baize.base.common.Conditions;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

public final class StringConvertUtils {
    private StringConvertUtils() {
    }
    
    /**
     * The only conversion here that declares the checked ParseException, so callers must catch or
     * rethrow it.
     */
    public static String hexStrToStr(final String hexStr) throws ParseException {
        return StringHexConvertHelper.hexStrToStr(hexStr);
    }
    
    public static String strToHexStr(final String str) {
        return StringHexConvertHelper.strToHexStr(str);
    }
    
    public static byte[] hexStrToByteArr(final String hexStr) {
        return StringHexConvertHelper.hexStrToByteArr(hexStr);
    }
    
    public static String byteArrToHexStr(final byte[] bytes) {
        return StringHexConvertHelper.byteArrToHexStr(bytes);
    }
    
    /**
     * Accepts an object of any type; which inputs fall back to defaultValue is decided by
     * StringNumConvertHelper.
     */
    public static <T> Integer parseInt(final T object, final RadixType radix,
            final int defaultValue) {
        return StringNumConvertHelper.parseInt(object, radix, defaultValue);
    }
    
    /**
     * Fixes the radix to RadixType.DEC before forwarding, as the other radix-less overloads do.
     */
    public static <T> Integer parseInt(final T object, final int defaultValue) {
        return parseInt(object, RadixType.DEC, defaultValue);
    }
    
    public static <T> Long parseLong(final T object, final RadixType radix,
            final long defaultValue) {
        return StringNumConvertHelper.parseLong(object, radix, defaultValue);
    }
    
    
    public static <T> Long parseLong(final T object, final long defaultValue) {
        return parseLong(object, RadixType.DEC, defaultValue);
    }
    
    
    /**
     * Takes an int default while returning Short, unlike parseLong, whose default is a long.
     */
    public static <T> Short parseShort(final T object, final RadixType radix,
            final int defaultValue) {
        return StringNumConvertHelper.parseShort(object, radix, defaultValue);
    }
    
    
    public static <T> Short parseShort(final T object, final int defaultValue) {
        return parseShort(object, RadixType.DEC, defaultValue);
    }
    
    
    /**
     * Float, double and boolean parsing take no radix.
     */
    public static <T> Float parseFloat(final T object, final float defaultValue) {
        return StringNumConvertHelper.parseFloat(object, defaultValue);
    }
    
    
    public static <T> Double parseDouble(final T object, final double defaultValue) {
        return StringNumConvertHelper.parseDouble(object, defaultValue);
    }
    
    
    public static <T> Boolean parseBoolean(final T object, final boolean defaultValue) {
        return StringNumConvertHelper.parseBoolean(object, defaultValue);
    }
    
    
    /**
     * BigDecimal conversions also take no radix and pass the default through unchanged.
     */
    public static Integer bigDecimalToInteger(final BigDecimal object, final int defaultValue) {
        return StringNumConvertHelper.bigDecimalToInteger(object, defaultValue);
    }
    
    public static Long bigDecimalToLong(final BigDecimal object, final long defaultValue) {
        return StringNumConvertHelper.bigDecimalToLong(object, defaultValue);
    }
    
    /**
     * Blankness is tested on the untrimmed toString, so " " gives the default; "  a " gives "a"
     * with ifTrim true and "  a " with false.
     */
    public static <T> String objectToString(final T object, final String defaultValue, final boolean ifTrim) {
        if (object == null || StringUtils.isBlank(object.toString())) {
            return defaultValue;
        }
        return ifTrim ? object.toString().trim() : object.toString();
    }
    
    public static String listToString(final List<?> list, final String separator) {
        return StringListConvertHelper.listToString(list, separator);
    }
    
    /**
     * Filters and mappers are typed over Object, so callers pass a Predicate<Object> or
     * Function<Object, String>, not element-specific ones.
     */
    public static String listToString(final List<?> list, final String separator, final Predicate<? super Object> filter) {
        return StringListConvertHelper.listToString(list, separator, filter);
    }
    
    public static String listToString(final List<?> list, final String separator, final Predicate<? super Object> filter,
            final Function<? super Object, String> mapper) {
        return StringListConvertHelper.listToString(list, separator, filter, mapper);
    }
    
    public static String listToStringWithMapper(final List<?> list, final String separator,
            final Function<? super Object, String> mapper) {
        return StringListConvertHelper.listToStringWithMapper(list, separator, mapper);
    }
    
    /**
     * Splitting without a mapper yields List<String>; the overloads with a mapper return List<T>.
     */
    public static List<String> stringToList(final String sourceStr, final String separator) {
        return StringListConvertHelper.stringToList(sourceStr, separator);
    }
    
    public static <T> List<T> stringToList(final String sourceStr, final String separator,
            final Function<String, ? extends T> mapper) {
        return StringListConvertHelper.stringToList(sourceStr, separator, mapper);
    }
    
    /**
     * Here the filter is typed on String while the mapper produces T.
     */
    public static <T> List<T> stringToList(final String sourceStr, final String separator,
            final Predicate<? super String> filter,
            final Function<String, ? extends T> mapper) {
        return StringListConvertHelper.stringToList(sourceStr, separator, filter, mapper);
    }
    
    /**
     * Null or empty arrays give "", and a null separator throws NullPointerException, as the array
     * helper checks.
     */
    public static String arrayToString(final int[] intArr, final String separator) {
        return StringArrayConvertHelper.arrayToString(intArr, separator);
    }
    
    public static String arrayToString(final long[] longArr, final String separator) {
        return StringArrayConvertHelper.arrayToString(longArr, separator);
    }
    
    public static String arrayToString(final float[] floatArr, final String separator) {
        return StringArrayConvertHelper.arrayToString(floatArr, separator);
    }
    
    public static String arrayToString(final double[] doubleArr, final String separator) {
        return StringArrayConvertHelper.arrayToString(doubleArr, separator);
    }
    
    public static <T> String arrayToString(final T[] arr, final String separator) {
        return StringArrayConvertHelper.arrayToString(arr, separator);
    }
    
    /**
     * Pads on the left up to totalLength; e.g. "7", '0', 3 gives "007". A string that is already
     * that long or longer is returned as is and never cut.
     */
    public static String leftAppend(final String str, final char specifier, final int totalLength) {
        Objects.requireNonNull(str);
        // A null str fails at requireNonNull before totalLength is checked.
        Conditions.requireArgument(totalLength > 0, "The total length of format string must be positive.");
        if (totalLength > str.length()) {
            String chars = StringUtils.repeat(specifier, totalLength - str.length());
            return chars + str;
        } else {
            return str;
        }
    }
    
    /**
     * Mirror of leftAppend on the right: "ab", '-', 4 gives "ab--".
     */
    public static String rightAppend(final String str, final char specifier, final int totalLength) {
        Objects.requireNonNull(str);
        Conditions.requireArgument(totalLength > 0, "The total length of format string must be positive.");
        if (totalLength > str.length()) {
            String chars = StringUtils.repeat(specifier, totalLength - str.length());
            return str + chars;
        } else {
            return str;
        }
    }
}
