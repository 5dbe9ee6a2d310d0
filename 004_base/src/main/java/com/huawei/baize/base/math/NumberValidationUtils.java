package com.huawei.baize.base.math;

import org.apache.commons.lang3.StringUtils;

/**
 * 数字校验工具
 *
 */
public final class NumberValidationUtils {
    private NumberValidationUtils() {
    }

    /**
     * 判断字符串值是否在区间范围内.
     *
     * @param value 值
     * @param minValue 左边界
     * @param maxValue 右边界
     * @return boolean 是否在区间.
     */
    public static boolean isValueBetween(String value, int minValue, int maxValue) {
        try {
            // Both bounds are inclusive. Integer.parseInt throws NumberFormatException for null,
            // surrounding spaces and text outside the int range, so all of these return false.
            int intValue = Integer.parseInt(value);
            return (intValue >= minValue && intValue <= maxValue);
        } catch (NumberFormatException e) {
            // 解析出错，默认返回false
            return false;
        }
    }

    /**
     * 判断字符串值是否在区间范围内.
     *
     * @param value 值
     * @param minValue 左边界
     * @param maxValue 右边界
     * @return boolean 是否在区间.
     */
    public static boolean isValueBetween(String value, double minValue, double maxValue) {
        try {
            double doubleValue = Double.parseDouble(value);
            // parseDouble ignores surrounding whitespace. Double.compare orders -0.0 below 0.0 and
            // NaN above everything, so "-0" fails a minimum of 0.0.
            return Double.compare(doubleValue, minValue) >= 0 && Double.compare(doubleValue, maxValue) <= 0;
        } catch (NumberFormatException e) {
            // 解析出错，默认返回false
            return false;
        }
    }

    /**
     * 判断字符串值是否在区间范围内, 若字符串为空，默认返回true
     *
     * @param value 值
     * @param minValue 左边界
     * @param maxValue 右边界
     * @return boolean 是否在区间.
     */
    public static boolean isOptionalValueBetween(String value, int minValue, int maxValue) {
        // 若字符串为空，默认返回true
        if (StringUtils.isEmpty(value)) {
            // Only null and "" return true here; blank text goes on to parsing and yields false.
            return true;
        }

        return isValueBetween(value, minValue, maxValue);
    }
}
