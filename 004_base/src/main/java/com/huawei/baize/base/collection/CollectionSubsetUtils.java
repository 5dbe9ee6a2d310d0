/*
 * Builds every non-empty subset of a list or array by counting from 1 to 2^n − 1. For each count,
 * it keeps the elements whose positions are marked as set in that count's binary form. Subsets are
 * returned in counting order, and the empty subset is left out.
 */
package com.huawei.baize.base.collection;

import com.huawei.baize.base.common.Conditions;
import com.huawei.baize.base.math.Binary;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.NonNull;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * 子集工具类
 */
public final class CollectionSubsetUtils {

    private static final int BASE_NUMBER = 2;

    private CollectionSubsetUtils() {
    }

    /**
     * 子集
     * @param parent parent
     * @param <T> T
     * @return subset
     */
    public static <T> List<List<T>> subset(@NonNull List<T> parent) {

        // Empty input fails this check, so n is at least 1 and at least one subset is returned.
        Conditions.requireArgument(CollectionUtils.isNotEmpty(parent));

        // For three elements, length is 8, and the loop produces the 7 non-empty subsets numbered
        // 1 to 7.
        int length = (int) Math.pow(BASE_NUMBER, parent.size());
        List<List<T>> list = new ArrayList<>(length - 1);
        for (int i = 1; i <= length - 1; i++) {
            char[] binary = Binary.binary(i);

            // Positions are scanned in ascending order, so each subset keeps the elements in their
            // original order.
            List<T> subList = IntStream.range(0, binary.length)
                    .filter(id -> Binary.bitCheck(binary, id))
                    .mapToObj(id -> parent.get(id))
                    .collect(Collectors.toList());

            list.add(subList);
        }
        return list;

    }

    /**
     * 子集
     * @param arrays arrays
     * @param <T> T
     * @return subset
     */
    public static <T> List<List<T>> subset(@NonNull T[] arrays) {
        Conditions.requireArgument(ArrayUtils.isNotEmpty(arrays));

        int length = (int) Math.pow(BASE_NUMBER, arrays.length);
        List<List<T>> list = new ArrayList<>(length - 1);
        for (int i = 1; i <= length - 1; i++) {
            char[] binary = Binary.binary(i);

            List<T> subList = IntStream.range(0, binary.length)
                    .filter(id -> Binary.bitCheck(binary, id))
                    .mapToObj(id -> arrays[id])
                    .collect(Collectors.toList());

            list.add(subList);
        }
        return list;
    }
}
