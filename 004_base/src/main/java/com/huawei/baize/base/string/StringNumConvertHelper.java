package com.huawei.baize.base.string;

import java.math.BigDecimal;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * 字符串与数字转换辅助类
 *
 */
final class StringNumConvertHelper {
    private StringNumConvertHelper() {
    }

    /**
     * Parses the string argument as an signed integer in the radix specified by the second argument.
     *
     * @param object object
     * @param radix  radix type
     * @param <T>    type
     * @return integer
     */
    static <T> Integer parseInt(T object, RadixType radix, int defaultValue) {
        Objects.requireNonNull(radix);
        // Any object is accepted through toString(). A null value or blank text gives the default.
        if (object == null || StringUtils.isBlank(object.toString())) {
            return defaultValue;
        }
        try {
            // Surrounding whitespace is trimmed. Bad digits or overflow, such as "2147483648" for
            // an int, fall back to the default.
            return Integer.parseInt(object.toString().trim(), radix.getVal());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Parses the string argument as an signed long in the radix specified by the second argument.
     *
     * @param object object
     * @param <T>    type
     * @return Long
     */
    static <T> Long parseLong(T object, RadixType radix, long defaultValue) {
        Objects.requireNonNull(radix);
        if (object == null || StringUtils.isBlank(object.toString())) {
            return defaultValue;
        }
        try {
            return Long.parseLong(object.toString().trim(), radix.getVal());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Parses the string argument as an signed short in the radix specified by the second argument.
     *
     * @param object object
     * @param <T>    type
     * @return Short
     */
    static <T> Short parseShort(T object, RadixType radix, int defaultValue) {
        Objects.requireNonNull(radix);
        if (object == null || StringUtils.isBlank(object.toString())) {
            // Casting the int default to short wraps it around. For example, 70000 becomes 4464.
            return (short) defaultValue;
        }
        try {
            return Short.parseShort(object.toString().trim(), radix.getVal());
        } catch (NumberFormatException e) {
            return (short) defaultValue;
        }
    }

    /**
     * Parses the string argument as an float.
     *
     * @param object object
     * @param <T>    type
     * @return Float
     */
    static <T> Float parseFloat(T object, float defaultValue) {
        if (object == null || StringUtils.isBlank(object.toString())) {
            return defaultValue;
        }
        try {
            // Float.parseFloat also accepts "NaN", "Infinity" and a trailing 'f' or 'd'. Values
            // too large for a float give Infinity rather than an exception.
            return Float.parseFloat(object.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Parses the string argument as an double.
     *
     * @param object object
     * @param <T>    type
     * @return Double
     */
    static <T> Double parseDouble(T object, double defaultValue) {
        if (object == null || StringUtils.isBlank(object.toString())) {
            return defaultValue;
        }
        try {
            return Double.parseDouble(object.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Parses the string argument as an boolean.
     *
     * @param object object
     * @param <T>    type
     * @return Boolean
     */
    static <T> Boolean parseBoolean(T object, final boolean defaultValue) {
        if (object == null || StringUtils.isBlank(object.toString())) {
            return defaultValue;
        }
        try {
            // Boolean.parseBoolean gives true only for "true" in any case, and false for every
            // other text. The default applies only to a null value or blank text.
            return Boolean.parseBoolean(object.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    static Integer bigDecimalToInteger(BigDecimal object, final int defaultValue) {
        if (object == null) {
            return defaultValue;
        }
        try {
            // Any nonzero fraction or overflow gives the default. For example, 1.5 gives the
            // default while 1.0 gives 1.
            return object.intValueExact();
        } catch (ArithmeticException e) {
            return defaultValue;
        }
    }

    static Long bigDecimalToLong(BigDecimal object, final long defaultValue) {
        if (object == null) {
            return defaultValue;
        }
        try {
            // Any nonzero fraction or a value outside the long range gives the default.
            return object.longValueExact();
        } catch (ArithmeticException e) {
            return defaultValue;
        }
    }
}
