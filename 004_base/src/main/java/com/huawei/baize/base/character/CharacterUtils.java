/*
 * Classifies a char by its Unicode block as a Chinese ideograph or as Chinese punctuation, and
 * supplies two alphanumeric character sets. Both classifiers look at one char, so a supplementary
 * ideograph passed as a surrogate half falls in a surrogate block and is not matched.
 */
package com.huawei.baize.base.character;

/**
 * 字符工具类
 */
public final class CharacterUtils {
    private static final String ALPHA_NUMERIC = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    // 去掉易混淆的 0/O/o 1/I/l/i 2/Z/z 5/S/s 9/g/q
    private static final String ALPHA_NUMERIC_NOT_CONFUSED = "34678ABCDEFGHJKLMNPQRTUVWXYabcdefhjkmnprtuvwxy";

    private CharacterUtils() {
    }

    /**
     * 是否为中文字符(CJK统一表意文字)
     *
     * @param ch 字符
     * @return 是否为中文字符
     */
    public static boolean isChineseChar(char ch) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(ch);
        // The three blocks cover the basic ideographs, Extension A and the compatibility
        // ideographs.
        return block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
            || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
            || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS;
    }

    /**
     * 是否为中文标点
     *
     * @param ch 字符
     * @return 是否为中文标点
     */
    public static boolean isChinesePunctuation(char ch) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(ch);
        // GENERAL_PUNCTUATION and HALFWIDTH_AND_FULLWIDTH_FORMS also hold marks that are not
        // Chinese, such as the en dash and fullwidth Latin letters, and these return true as well.
        return block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
            || block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
            || block == Character.UnicodeBlock.GENERAL_PUNCTUATION
            || block == Character.UnicodeBlock.CJK_COMPATIBILITY_FORMS
            || block == Character.UnicodeBlock.VERTICAL_FORMS;
    }

    /**
     * 数字和大小写字母
     *
     * @return 字符数组
     */
    public static char[] alphaNumericChars() {
        // toCharArray returns a new array on each call, so callers may change it without touching
        // the constant.
        return ALPHA_NUMERIC.toCharArray();
    }

    /**
     * 去掉易混淆字符的数字和大小写字母
     *
     * @return 字符数组
     */
    public static char[] alphaNumericExcludeConfusedChars() {
        return ALPHA_NUMERIC_NOT_CONFUSED.toCharArray();
    }
}
