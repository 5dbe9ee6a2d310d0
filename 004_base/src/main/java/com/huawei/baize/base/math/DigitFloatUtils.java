package com.huawei.baize.base.math;

import com.huawei.baize.base.regex.RegexMatchUtils;

/**
 * Regex checks for real and floating point number strings.
 *
 */
public final class DigitFloatUtils {

    private DigitFloatUtils() {
    }

    /**
     * judge real number.
     * @param digit string
     * @return number?
     */
    public static boolean isReal(String digit) {
        // This accepts an optional sign, digits, and an optional fraction with at least one digit.
        // "1." and ".5" fail.
        final String regex = "^(\\-|\\+)?\\d+(\\.\\d+)?$";
        return RegexMatchUtils.matches(regex, digit);
    }

    /**
     * judge real number.
     * @param digit string
     * @param start start
     * @param end end
     * @return number?
     */
    public static boolean isReal(String digit, int start, int end) {
        // Only a minus sign is allowed here. The fraction length lies within {start,end}, so with
        // 1 and 2 "3.14" passes and "3.141" fails.
        final String regex = "^(\\-)?\\d+(\\.\\d{" + start + "," + end + "})?$";
        return RegexMatchUtils.matches(regex, digit);
    }

    /**
     * judge positive real number.
     * @param digit string
     * @param start start
     * @param end end
     * @return positive number?
     */
    public static boolean isPositiveReal(String digit, int start, int end) {
        final String endStr;
        // Integer.MAX_VALUE gives an open bound "{start,}". Integer.MIN_VALUE gives exactly
        // "{start}".
        if (end == Integer.MAX_VALUE) {
            endStr = ",";
        } else if (end == Integer.MIN_VALUE) {
            endStr = "";
        } else {
            endStr = "," + end;
        }

        final String regex = "^[0-9]+(\\.[0-9]{" + start  + endStr + "})?$";
        return RegexMatchUtils.matches(regex, digit);
    }

    /**
     * judge positive real number.
     * @param digit string
     * @param length digit's length
     * @return positive number?
     */
    public static boolean isPositiveReal(String digit, int length) {
        // The fraction, if present, must have exactly length digits.
        return isPositiveReal(digit, length, Integer.MIN_VALUE);
    }

    /**
     * judge positive real number.
     * @param digit string
     * @param length digit's length
     * @return positive number?
     */
    public static boolean isPositiveRealLeast(String digit, int length) {
        // The fraction, if present, must have at least length digits.
        return isPositiveReal(digit, length, Integer.MAX_VALUE);
    }

    /**
     * judge positive float  number.
     * @param digit string
     * @return positive number?
     */
    public static boolean isPositiveFloat(String digit) {
        // The fraction may be empty after a nonzero integer part, so "5." matches. A zero value
        // such as "0.0" needs a nonzero fraction digit and does not match.
        final String regex = "^[1-9]\\d*\\.\\d*|0\\.\\d*[1-9]\\d*$";
        return RegexMatchUtils.matches(regex, digit);
    }

    /**
     * judge negative float  number.
     * @param digit string
     * @return negative number?
     */
    public static boolean isNegativeFloat(String digit) {
        final String regex = "^-([1-9]\\d*\\.\\d*|0\\.\\d*[1-9]\\d*)$";
        return RegexMatchUtils.matches(regex, digit);
    }

    /**
     * judge non-positive float  number.
     * @param digit string
     * @return not a positive number?
     */
    public static boolean isNotPositiveFloat(String digit) {
        // Zero is accepted as "0", ".0" or "0.00", alongside negative floats.
        final String regex = "^(-([1-9]\\d*\\.\\d*|0\\.\\d*[1-9]\\d*))|0?\\.0+|0$";
        return RegexMatchUtils.matches(regex, digit);
    }

    /**
     * judge non-negative float  number.
     * @param digit string
     * @return non-negative number?
     */
    public static boolean isNotNegativeFloat(String digit) {
        final String regex = "^[1-9]\\d*\\.\\d*|0\\.\\d*[1-9]\\d*|0?\\.0+|0$";
        return RegexMatchUtils.matches(regex, digit);
    }

    /**
     * judge float number with a fractional part.
     * @param digit string
     * @return float number?
     */
    public static boolean isDigitFloat(String digit) {
        // A fraction is required, so a plain integer such as "12" fails.
        final String regex = "^(-?\\d+)(\\.\\d+){1}$";
        return RegexMatchUtils.matches(regex, digit);
    }

}
