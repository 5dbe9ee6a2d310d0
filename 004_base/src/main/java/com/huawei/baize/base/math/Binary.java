/*
 * Converts a positive int to its bits, least significant first, and tests single bits either in
 * that array or directly on the number; both use the same index order.
 */
package com.huawei.baize.base.math;

import com.huawei.baize.base.annotations.NotNull;
import com.huawei.baize.base.common.Conditions;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Binary representation helpers.
 *
 */
public final class Binary {
    private static final char INT_BITS = 32;
    private static final char MASK = '1';

    private Binary() {
    }

    /**
     * 将正整数转换为二进制.
     * @param number 正整数
     * @return 低位在前的二进制char数组
     */
    @NotNull
    public static char[] binary(int number) {
        Conditions.requireArgument(number > 0, "number must be greater than zero.");
        // For 6, "110" reverses to ['0','1','1'], so index i holds bit i.
        char[] array = Integer.toBinaryString(number).toCharArray();
        ArrayUtils.reverse(array);
        return array;
    }

    /**
     * 检查上一个方法中得到的result[i].
     * @param binaryArrays string[i]
     * @param i i
     * @return result[i]=='1'
     */
    public static boolean bitCheck(@NotNull char[] binaryArrays, int i) {
        Conditions.requireArgument(i >= 0, "number must be greater than or equal to zero.");
        // i must be below the array length, which is the bit length of the number, or the access
        // throws.
        return binaryArrays[i] == MASK;
    }

    /**
     * 检查正整数第index位是否为1.
     * @param number 正整数
     * @param index index
     * @return result[index]=='1'
     */
    public static boolean bitCheck(int number, int index) {
        Conditions.requireArgument(number > 0, "number must greater than zero.");
        Conditions.requireArgument(index >= 0 && index < INT_BITS, "number must in range of [0, 31].");
        // For number 6 and index 1, 6 & 2 is 2, so the result is true.
        int mask = 1 << index;
        return (number & mask) != 0;
    }

}
