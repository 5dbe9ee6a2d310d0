/*
 * Splits a list at ascending cut positions, dropping the elements at those positions and any empty
 * piece. splitByIndex checks the positions, then cuts the head, each gap and the tail through
 * subList.
 */
package com.huawei.baize.base.collection.list;

import com.huawei.baize.base.common.Conditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public final class ListUtils {
    private ListUtils() {
    }

    /**
     * 根据位置进行切分，传入的位置须按升序排列，位置上的元素作为分隔符不保留，空的片段不返回：<br/>
     * eg: 依次传入1,2,3 分成 0，4-后续
     *
     * @param list    原来的列表
     * @param indexes 位置，可多个
     * @param <T>     泛型
     * @return 返回切分的二级列表
     */
    public static <T> List<List<T>> splitByIndex(List<T> list, int... indexes) {
        int length = indexes.length;
        // k positions give at most k+1 pieces.
        List<List<T>> result = new ArrayList<>(length + 1);

        if (length == 0) {
            // With no positions the original list itself is the only piece, even when empty.
            result.add(list);
            return result;
        }

        Conditions.requireArgument(indexes[0] >= 0);
        Conditions.requireArgument(indexes[length - 1] < list.size());
        Conditions.requireArgument(ArrayUtils.isSorted(indexes));

        List<T> res = subList(list, 0, indexes[0]);
        if (!res.isEmpty()) {
            result.add(res);
        }

        if (length == 1) {
            res = subList(list, indexes[length - 1] + 1, list.size());
            if (!res.isEmpty()) {
                result.add(res);
            }
            return result;
        }

        // Example: size 6, positions 1,2,3 gives head [0,1), empty gaps [2,2) and [3,3), then tail
        // [4,6), so the result is [[e0],[e4,e5]].
        for (int i = 0; i < length - 1; i++) {
            res = subList(list, indexes[i] + 1, indexes[i + 1]);
            if (!res.isEmpty()) {
                result.add(res);
            }
        }

        res = subList(list, indexes[length - 1] + 1, list.size());
        if (!res.isEmpty()) {
            result.add(res);
        }

        return result;
    }

    private static <T> List<T> subList(List<T> list, int fromIndex, int toIndex) {
        // Duplicate positions such as 2,2 make fromIndex exceed toIndex, where list.subList would
        // throw.
        if (fromIndex > toIndex) {
            return Collections.emptyList();
        }
        // Returns a view backed by the source list, not a copy.
        return list.subList(fromIndex, toIndex);
    }

}
