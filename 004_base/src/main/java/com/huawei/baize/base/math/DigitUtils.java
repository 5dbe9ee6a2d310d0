package com.huawei.baize.base.math;

import com.huawei.baize.base.regex.RegexMatchUtils;

/**
 * 数字相关校验工具
 *
 */
public final class DigitUtils {
    private DigitUtils() {
    }

    /**
     * 判断是否是数字
     *
     * @param digit 待校验的字符串
     * @return true/false
     */
    public static boolean isDigit(String digit) {
        String expression = "^[0-9]*$";
        return RegexMatchUtils.matches(expression, digit);
    }

    /**
     * 判断是否是指定长度的数字
     *
     * @param digit  待校验的字符串
     * @param length 长度
     * @return true/false
     */
    public static boolean isDigit(String digit, int length) {
        // Integer.MIN_VALUE tells the three-argument overload to require exactly length digits.
        return isDigit(digit, length, Integer.MIN_VALUE);
    }

    /**
     * 判断是否是指定长度的数字
     *
     * @param digit          待校验的字符串
     * @param leastLength    最小长度
     * @param mostLength     最大长度
     * @return true/false
     */
    public static boolean isDigit(String digit, int leastLength, int mostLength) {
        String number;
        // mostLength works as a marker. Integer.MAX_VALUE builds an open bound "{n,}" and
        // Integer.MIN_VALUE an exact length "{n}". Any other value builds a range "{n,m}", so 2
        // and 4 give "^\d{2,4}$".
        if (mostLength == Integer.MAX_VALUE) {
            number = ",";
        } else {
            number = mostLength == Integer.MIN_VALUE ? "" : "," + mostLength;
        }
        String expression = "^\\d{" + leastLength + number + "}$";
        return RegexMatchUtils.matches(expression, digit);
    }

    /**
     * 判断数字长度至少为 leastLength
     *
     * @param digit 待校验的字符串
     * @param leastLength    最小长度
     * @return true/false
     */
    public static boolean isDigitLeast(String digit, int leastLength) {
        // Integer.MAX_VALUE leaves the upper bound open; a leastLength of 3 builds "^\d{3,}$".
        return isDigit(digit, leastLength, Integer.MAX_VALUE);
    }

    /**
     * 校验是否为数字
     *
     * @param digit 待校验的字符串
     * @return true/false
     */
    public static boolean isDigitAllowZero(String digit) {
        // Leading zeros are rejected: "0" and "120" match, "012" does not.
        String expression = "^(0|[1-9][0-9]*)$";
        return RegexMatchUtils.matches(expression, digit);
    }

    /**
     * 判断是否为正整数
     *
     * @param digit 入参
     * @return true/false
     */
    public static boolean isPositiveInteger(String digit) {
        // Zero and zero-padded text such as "007" do not match.
        String expression = "^[1-9]\\d*$";
        return RegexMatchUtils.matches(expression, digit);
    }


    /**
     * 判断是否为负整数
     *
     * @param digit 入参
     * @return true/false
     */
    public static boolean isNegativeInteger(String digit) {
        String expression = "^-[1-9]\\d*$";
        return RegexMatchUtils.matches(expression, digit);
    }


    /**
     * 判断是否为任意整数（不可为0）
     *
     * @param digit 入参
     * @return true/false
     */
    public static boolean isIntegerNotZero(String digit) {
        // Neither "0" nor "-0" matches; the optional minus sign must be followed by a non-zero
        // digit.
        String expression = "^-?[1-9]\\d*$";
        return RegexMatchUtils.matches(expression, digit);
    }

    /**
     * 判断是否为任意整数（可为0）
     *
     * @param digit 入参
     * @return true/false
     */
    public static boolean isInteger(String digit) {
        String expression = "^-?[1-9]\\d*|0$";
        return RegexMatchUtils.matches(expression, digit);
    }


    /**
     * 判断是否为非负整数
     *
     * @param digit 入参
     * @return true/false
     */
    public static boolean isNotNegativeInteger(String digit) {
        String expression = "^[1-9]\\d*|0$";
        return RegexMatchUtils.matches(expression, digit);
    }

    /**
     * 判断是否为非正整数
     *
     * @param digit 入参
     * @return true/false
     */
    public static boolean isNotPositiveInteger(String digit) {
        String expression = "^-[1-9]\\d*|0$";
        return RegexMatchUtils.matches(expression, digit);
    }

    /**
     * 是否为十六进制字符串
     *
     * @param hexStr 待检测的字符串
     * @return boolean
     */
    public static boolean isHex(String hexStr) {
        return RegexMatchUtils.matches("[0-9A-Fa-f]+", hexStr);
    }
}
