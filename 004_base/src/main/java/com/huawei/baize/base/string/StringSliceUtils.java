package com.huawei.baize.base.string;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * 字符串片段工具类
 *
 */
public final class StringSliceUtils {
    private StringSliceUtils() {
    }

    /**
     * javascript 的slice方法实现
     *
     * @param str   slice
     * @param start slice start position
     * @param end   slice end position
     * @return string 调用方法应该拦截空值
     */
    public static String slice(String str, int start, int end) {
        if (str == null) {
            return null;
        } else if (!validation(str, start, end)) {
            return "";
        }

        int len = str.length();
        // Negative offsets count from the end. For example, on "hello", slice(-3, -1) gives st = 2
        // and ed = 4, which is "ll".
        int st = calcStart(start, len);
        int ed = calcEnd(end, len);

        if (st >= ed) {
            // 只能返回空
            return "";
        }
        return str.substring(st, ed);
    }

    /**
     * javascript 的slice方法实现，增加了对[1:2] 这种表达方式和s[1]这种表达的方式的支持
     *
     * @param str   slice
     * @param scale 不支持 num1:num2:num3 这种表达方式
     * @return String
     */
    public static String slice(String str, String scale) {
        Objects.requireNonNull(scale);
        // The scale must be wrapped in brackets. An empty scale fails in charAt(0).
        if (scale.charAt(0) != '[' || scale.charAt(scale.length() - 1) != ']') {
            return "";
        }
        if (!scale.contains(":")) {
            String index = StringUtils.substringBetween(scale, "[", "]");
            // "[]" is treated as index 0.
            int idx = StringUtils.isBlank(index) ? 0 : Integer.parseInt(index);
            // -1 is special-cased because idx + 1 would be 0, and an end of 0 always gives "".
            // Other negative indices work, for example "[-2]" calls slice(-2, -1).
            if (idx == -1) {
                return slice(str, idx, str.length());
            } else {
                return slice(str, idx, idx + 1);
            }
        }
        String startExpr = StringUtils.substringBetween(scale, "[", ":");
        String endExpr = StringUtils.substringBetween(scale, ":", "]");

        // "[:3]" starts at 0 and "[2:]" runs to the end. Non-numeric bounds throw
        // NumberFormatException.
        int start = StringUtils.isBlank(startExpr) ? 0 : Integer.parseInt(startExpr);
        int end = StringUtils.isBlank(endExpr) ? str.length() : Integer.parseInt(endExpr);
        return slice(str, start, end);
    }

    /**
     * 验证参数是否合法
     *
     * @param str   sliced string
     * @param start slice start position
     * @param end   slice end position
     * @return boolean
     */
    private static boolean validation(String str, int start, int end) {
        if ("".equals(str)) {
            return false;
        }
        int len = str.length();
        if (start >= len) {
            return false;
        }
        // Such an end resolves to position 0 or before, so nothing can be selected.
        if (end <= len * -1) {
            return false;
        }
        // An end of 0 is the start of the string, not "to the end".
        if (end == 0) {
            return false;
        }
        return true;
    }

    /**
     * 计算Start开始位置
     *
     * @param start slice start position
     * @param len   sliced string length
     * @return Start开始位置
     */
    private static int calcStart(int start, int len) {
        int st = start;
        if (start < 0) {
            // A start before the beginning is clamped to 0.
            if (start <= len * -1) {
                st = 0;
            } else {
                st = len + start;
            }
        }
        return st;
    }

    /**
     * 计算end结束位置
     *
     * @param end sliced end position
     * @param len sliced string length
     * @return end结束位置
     */
    private static int calcEnd(int end, int len) {
        int ed = end;
        if (end > len) {
            ed = len;
        } else if (end < 0) {
            // validation guarantees end > -len, so ed stays positive.
            ed = end + len;
        }
        return ed;
    }

    /**
     * Cuts the string into chunks of the given length, and the last chunk may be shorter. For
     * example, "abcde" with 2 gives ab, cd, e. A length of 0 or less gives an empty list.
     */
    public static List<String> split(final String str, final int length) {
        List<String> res = new ArrayList<>();
        if (length <= 0) {
            return res;
        }
        int index = 0;
        int strLength = str.length();
        while (index < strLength) {
            if (index + length > strLength) {
                res.add(str.substring(index, strLength));
                index = strLength;
            } else {
                res.add(str.substring(index, index + length));
                index += length;
            }
        }
        return res;
    }
}
