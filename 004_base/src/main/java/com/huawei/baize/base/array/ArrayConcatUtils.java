package com.huawei.baize.base.array;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 数组拼接工具类
 */
public final class ArrayConcatUtils {
    private ArrayConcatUtils() {
    }

    /**
     * 拼接多个字节数组
     *
     * @param first 第一个数组
     * @param rest 其余数组
     * @return 拼接后的数组
     */
    public static byte[] concatAll(byte[] first, byte[]... rest) {
        byte[] result = ArrayUtils.clone(first);
        for (byte[] array : rest) {
            result = ArrayUtils.addAll(result, array);
        }
        return result;
    }
}
