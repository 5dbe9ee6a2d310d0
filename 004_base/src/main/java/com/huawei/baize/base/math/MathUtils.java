package com.huawei.baize.base.math;

import com.huawei.baize.base.annotations.NotNull;
import com.huawei.baize.base.common.Conditions;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.NonNull;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 数学相关的基础运算
 *
 */
public final class MathUtils {

    /**
     * 2 的自然对数缓存
     */
    private static final BigDecimal LOG_2 = BigDecimal.valueOf(Math.log(2));

    /**
     * 精度
     */
    private static final int PRECISION = 9;

    /**
     * 对数底数
     */
    private static final int TWO = 2;

    /**
     * 处理精度（小数点位数）
     */
    private static final int SCALE = 3;

    /**
     * 最小精度
     */
    private static final double EPSILON = 1e-6;

    /**
     * 0
     */
    private static final double DOUBLE_ZERO = Double.parseDouble("0.0");

    /**
     * 数值分割的模
     */
    private static final int MOD = 10;

    private MathUtils() {
    }

    /**
     * 比较两个double值是否相等
     *
     * @param val1 值1
     * @param val2 值2
     * @return 相等返回true 不相等返回false
     */
    public static boolean doubleComp(double val1, double val2) {
        // The tolerance is absolute: 1.0000001 and 1.0 count as equal, while 1.00001 and 1.0 do
        // not.
        return Math.abs(val1 - val2) < EPSILON;
    }

    /**
     * 比较两个Float值是否相等
     *
     * @param val1 值1
     * @param val2 值2
     * @return 相等返回true 不相等返回false
     */
    public static boolean floatComp(float val1, float val2) {
        // The float difference is widened to double and compared with the same 1e-6.
        return Math.abs(val1 - val2) < EPSILON;
    }

    /**
     * 判断Double是否为0
     *
     * @param val1 值
     * @return 是返回true 否返回false
     */
    public static boolean isZero(double val1) {
        return Math.abs(val1 - DOUBLE_ZERO) < EPSILON;
    }

    /**
     * 将数值按位拆分
     *
     * @param value 待拆分的值
     * @return 各位数字，高位在前
     */
    @NotNull
    public static int[] slice(long value) {
        List<Integer> list = new ArrayList<>();
        long val = value;
        // The do-while makes 0 still yield [0]. Digits are collected lowest first and then
        // reversed, so 120 builds [0, 2, 1] and returns [1, 2, 0]. A negative value gives negative
        // digits, since % keeps the sign of the dividend: -12 gives [-1, -2].
        do {
            list.add((int) (val % MOD));
            val /= MOD;
        } while (val != 0);
        Collections.reverse(list);
        return ArrayUtils.toPrimitive(list.toArray(new Integer[0]));
    }

    /**
     * 将数组数值合成为数值，高位在前，低位在后（会原地反转传入的数组）<br>
     * eg: [1, 2, 3] -> 123<br>
     *
     * @param slices 各位数字
     * @return 合成的数值
     */
    public static long split(@NonNull int[] slices) {
        // After the reversal, slices[i] carries weight 10^i. [1, 2, 3] becomes [3, 2, 1] and sums
        // to 3 + 20 + 100 = 123. A second call on the same array reads the digits in the opposite
        // order.
        ArrayUtils.reverse(slices);
        long value = 0;
        for (int i = 0; i < slices.length; i++) {
            value += ((long) slices[i] * (long) Math.pow(MOD, i));
        }
        return value;
    }

    /**
     * 对数运算：底数2，真数Y
     *
     * @param numY 真数
     * @return 对数值
     */
    public static BigDecimal log2(double numY) {
        // Computes ln(numY) / ln(2) to 9 significant digits, then rounds to 3 decimals, so log2(8)
        // gives 3.000. For numY <= 0, Math.log returns NaN or -Infinity, which BigDecimal.valueOf
        // rejects with NumberFormatException.
        return BigDecimal.valueOf(Math.log(numY))
                .divide(LOG_2, new MathContext(PRECISION, RoundingMode.HALF_UP)).setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * 对数运算：底数X，真数Y
     *
     * @param numX 底数
     * @param numY 真数
     * @return 对数值
     */
    public static BigDecimal logX(double numX, double numY) {
        // A base of 1 makes the divisor zero, and divide throws ArithmeticException.
        return BigDecimal.valueOf(Math.log(numY))
                .divide(BigDecimal.valueOf(Math.log(numX)), new MathContext(PRECISION, RoundingMode.HALF_UP))
                .setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * 计算商<br/>
     * 如果被除值为0，则商为0
     *
     * @param numX 被除数
     * @param numY 除数
     * @return 商
     */
    public static double quotient(double numX, double numY) {
        // Testing the dividend first makes 0 / 0 return 0 instead of NaN. A non-zero numX over 0
        // still gives an infinity.
        if (isZero(numX)) {
            return DOUBLE_ZERO;
        }
        return numX * Double.parseDouble("1.0") / numY;
    }

    /**
     * 计算商
     *
     * @param numX 被除数
     * @param numY 除数
     * @return 商
     */
    public static BigDecimal quotient(BigDecimal numX, BigDecimal numY) {
        // A zero numY makes divide throw ArithmeticException.
        return numX.divide(numY, new MathContext(PRECISION, RoundingMode.HALF_UP)).setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * 计算熵（log底数为2）
     *
     * @param datas 概率分布
     * @return 熵
     */
    public static BigDecimal entropy(double[] datas) {
        BigDecimal ent = BigDecimal.valueOf(DOUBLE_ZERO);
        for (double dat : datas) {
            // Zero probabilities add nothing and are skipped, since log2(0) would throw. [0.5,
            // 0.5] gives 0.5 * 1 + 0.5 * 1 = 1.000; each term uses log2 already rounded to 3
            // decimals.
            if (isZero(dat)) {
                continue;
            }
            BigDecimal data = BigDecimal.valueOf(dat);
            data = data.multiply(log2(dat)).multiply(BigDecimal.valueOf(-1L));
            ent = ent.add(data);
        }
        return ent.setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * 计算信息增益
     *
     * @param entropy 原始熵
     * @param conditions 各条件的概率
     * @param conditionColors 各条件下的概率分布
     * @return 信息增益
     */
    public static BigDecimal entropyGain(BigDecimal entropy, double[] conditions, List<double[]> conditionColors) {
        // conditions and conditionColors are paired by index, so conditionColors needs at least
        // conditions.length entries.
        BigDecimal gain = new BigDecimal(entropy.doubleValue());
        for (int i = 0; i < conditions.length; i++) {
            BigDecimal cond = new BigDecimal(conditions[i]);
            BigDecimal ent = entropy(conditionColors.get(i));
            gain = gain.subtract(cond.multiply(ent));
        }
        return gain.setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * 统计所有的数的最大公约数
     *
     * @param numbers 数值
     * @return 最大公约数
     */
    public static int greatestCommonDivisor(int... numbers) {
        Conditions.requireArgument(ArrayUtils.isNotEmpty(numbers));

        // A single number is returned unchanged, even when it is 0 or negative.
        if (numbers.length == 1) {
            return numbers[0];
        }
        if (numbers.length == 2) {
            return greatestCommonDivisor(numbers[0], numbers[1]);
        }
        // Folds pairwise: 12, 18, 8 gives gcd(12, 18) = 6, then gcd(6, 8) = 2. Once a zero
        // appears, the result stays 0.
        int greatestCommonDivisor = greatestCommonDivisor(numbers[0], numbers[1]);
        for (int i = 2; i < numbers.length; i++) {
            greatestCommonDivisor = greatestCommonDivisor(greatestCommonDivisor, numbers[i]);
        }
        return greatestCommonDivisor;
    }

    /**
     * 只统计两个数的最大公约数
     *
     * @param num1 数值1
     * @param num2 数值2
     * @return 最大公约数，任一数为0时返回0
     */
    private static int greatestCommonDivisor(int num1, int num2) {
        if (0 == num1 || 0 == num2) {
            return 0;
        }
        // The arguments need not be ordered: (8, 12) first recurses to (12, 8).
        return num1 % num2 == 0 ? num2 : greatestCommonDivisor(num2, num1 % num2);
    }

    /**
     * 计算所有的数的最小公倍数
     *
     * @param numbers 数值
     * @return 最小公倍数
     */
    public static int leastCommonMultiple(int... numbers) {
        Conditions.requireArgument(ArrayUtils.isNotEmpty(numbers));

        if (numbers.length == 1) {
            return numbers[0];
        }

        if (numbers.length == 2) {
            return leastCommonMultiple(numbers[0], numbers[1]);
        }

        // Folds pairwise: 4, 6, 10 gives 12, then 60.
        int leastCommonMultiple = leastCommonMultiple(numbers[0], numbers[1]);
        for (int i = 2; i < numbers.length; i++) {
            leastCommonMultiple = leastCommonMultiple(leastCommonMultiple, numbers[i]);
        }
        return leastCommonMultiple;
    }

    /**
     * 计算两个数的最小公倍数
     *
     * @param num1 数值1
     * @param num2 数值2
     * @return 最小公倍数，任一数为0时返回0
     */
    private static int leastCommonMultiple(int num1, int num2) {
        int greatestCommonDivisor = greatestCommonDivisor(num1, num2);
        // Dividing before multiplying keeps the intermediate smaller: 4 and 6 give 4 / 2 * 6 = 12.
        return greatestCommonDivisor == 0 ? 0 : num1 / greatestCommonDivisor * num2;
    }
}
