/*
 * Writes integers as Chinese numerals by splitting them into four-digit sections from the least
 * significant end. Each section and the whole number are built backwards, appending each unit
 * before its digit, and reversed once at the end. thousandsNumber2ReverseChinese supplies the
 * reversed text of one section to both public converters.
 */
package com.huawei.baize.base.math;

import com.huawei.baize.base.common.Conditions;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Converts numbers into Chinese numerals.
 *
 */
public final class ChineseNumberUtils {

    private static final String[] CHINESE_DIGITAL = new String[] {"零", "一", "二", "三", "四", "五", "六", "七", "八", "九"};
    private static final String[] CHINESE_DECIMAL_UNITS = new String[] {"", "十", "百", "千"};
    /**
     * The index is the section count from the right; five entries cover the nineteen digits of a
     * long.
     */
    private static final String[] CHINESE_SECTION_UNITS = new String[] {"", "万", "亿", "万亿", "亿亿"};

    private static final int DECIMAL_RATIO = 10;
    private static final int SECTION_RATIO = 10000;

    private static final int ONE_THOUSAND = 1000;

    // 千以内数字上下限定义
    private static final int THOUSANDS_MAX = 9999;
    private static final int THOUSANDS_MIN = -9999;

    private ChineseNumberUtils() {
    }

    /**
     * Translate an long number into chinese. example: -100 -> 负一百。
     *
     * @param number originalNumber
     * @return chinese
     */
    public static String number2Chinese(long number) {
        if (number < 0L) {
            // INTEGER_MINUS_ONE unboxes to int and widens to long, so the product is the magnitude
            // as a long.
            return "负" + ChineseNumberUtils.positiveNumber2Chinese(
                    NumberUtils.INTEGER_MINUS_ONE * number);
        }
        return number == 0L ? "零" : ChineseNumberUtils.positiveNumber2Chinese(number);
    }

    /**
     * 从-9999到9999的数字转化成中文. -1234 -> 负一千二百三十四
     *
     * @param thousandsNum an integer between -9999 and 9999
     * @return 中文
     */
    public static String thousandsNumber2Chinese(int thousandsNum) {
        Conditions.requireArgument(thousandsNum >= THOUSANDS_MIN && thousandsNum <= THOUSANDS_MAX,
                "number must be in [-9999,9999]");
        if (thousandsNum < 0) {
            return "负" + ChineseNumberUtils
                    .thousandsNumber2ReverseChinese(NumberUtils.INTEGER_MINUS_ONE * thousandsNum)
                    .reverse().toString();
        }
        return thousandsNum == 0 ? "零" :
                ChineseNumberUtils.thousandsNumber2ReverseChinese(thousandsNum)
                        .reverse().toString();
    }

    /**
     * 正数数字转化成中文. 只能处理在Long表示范围内的数字
     *
     * @param positiveNumber a positive long type
     * @return 中文字符串
     */
    public static String positiveNumber2Chinese(long positiveNumber) {
        Conditions.requireArgument(positiveNumber > 0L);
        StringBuilder chinese = new StringBuilder();
        int unitPos = 0;
        long calcNum = positiveNumber;
        while (calcNum > 0L) {
            int section = (int) (calcNum % SECTION_RATIO);
            // The unit is reversed because multi-character units such as 万亿 would otherwise read
            // backwards after the final reverse; a zero section gets no unit.
            chinese.append(section != 0 ? new StringBuilder(CHINESE_SECTION_UNITS[unitPos]).reverse() : "");
            chinese.append(ChineseNumberUtils.thousandsNumber2ReverseChinese(section));
            // 处理类似 10 0000这样的数字，即看起来有一位0，但是一节的具体数量却小于1000
            chinese.append((section < ONE_THOUSAND) && (section != 0)
                    && calcNum >= SECTION_RATIO ? '零' : "");
            // 计算下一节
            calcNum /= SECTION_RATIO;
            unitPos++;
        }

        // Example 10005: section 5 gives 五 plus 零 because a higher section follows, section 1
        // gives 万一, and 五零万一 reverses to 一万零五.
        return chinese.reverse().toString();
    }

    /**
     * Returns an empty builder for 0; the public converters produce 零 themselves for that case.
     */
    private static StringBuilder thousandsNumber2ReverseChinese(int thousandsNo) {
        StringBuilder chineseBuilder = new StringBuilder();
        int unitPos = 0;
        int calcNum = thousandsNo;

        while (calcNum > 0) {
            if (calcNum % DECIMAL_RATIO != 0) {
                // Unit is appended before digit, so 10 builds 十一 and reverses to 一十.
                chineseBuilder.append(CHINESE_DECIMAL_UNITS[unitPos])
                        .append(CHINESE_DIGITAL[calcNum % DECIMAL_RATIO]);
            } else if (chineseBuilder.length() > 0
                    && chineseBuilder.charAt(chineseBuilder.length() - 1) != '零') {
                // A zero becomes 零 only after a nonzero digit was written and when the last char
                // is not already 零, so trailing zeros vanish and runs of zeros collapse: 1005
                // builds 五零千一, which reverses to 一千零五.
                chineseBuilder.append('零');
            }
            calcNum /= DECIMAL_RATIO;
            unitPos++;
        }
        return chineseBuilder;
    }
}
