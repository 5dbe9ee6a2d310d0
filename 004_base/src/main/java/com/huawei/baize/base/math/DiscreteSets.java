/*
 * Computes the minimum, maximum and spread (maximum minus minimum) of int arrays, over the whole
 * array or an index range, and searches for combinations of array values that sum to a target.
 * Range forms check their bounds, copy the range with Arrays.copyOfRange and delegate to the
 * whole-array min or max, and the spread methods call both. combinationAll backtracks over
 * combinations of any size. combinationFixSize and the min and max variants use findCombination
 * with a LimitedList of one fixed size. combinationAll, combinationListMin and combinationListMax
 * sort the caller's int[] in place.
 */
package com.huawei.baize.base.math;

import com.huawei.baize.base.common.Conditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import lombok.NonNull;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * 常用于离散集的操作
 *
 */
public final class DiscreteSets {
    private DiscreteSets() {
    }

    /**
     * 获取一个离散集的最小值
     *
     * @param set 离散集
     * @return 最小值
     */
    public static int min(@NonNull int[] set) {
        // Lombok's @NonNull rejects null with a NullPointerException, and the emptiness check
        // means the stream always has a minimum for getAsInt.
        Conditions.requireArgument(ArrayUtils.isNotEmpty(set));
        return Arrays.stream(set).min().getAsInt();
    }

    /**
     * 获取指定下标（左闭右开）的数组中的最小值
     *
     * @param data       数组
     * @param startIndex 起始下标（包含）
     * @param endIndex   结束下标（不包含）
     * @return 最小值
     */
    public static Integer min(@NonNull int[] data, int startIndex, int endIndex) {
        Conditions.requireArgument(ArrayUtils.isNotEmpty(data));
        Conditions.requireArgument(startIndex >= 0);
        Conditions.requireArgument(endIndex > startIndex);

        // copyOfRange throws if startIndex is past data.length, and an endIndex past the end pads
        // the copy with zeros, which then take part in the minimum.
        return DiscreteSets.min(Arrays.copyOfRange(data, startIndex, endIndex));
    }

    /**
     * 获取指定下标（闭区间）的元素集合的最小值
     *
     * @param data       数组
     * @param startIndex 起始下标（包含）
     * @param endIndex   结束下标（包含）
     * @return 最小值
     */
    public static Integer minWithEnd(@NonNull int[] data, int startIndex, int endIndex) {
        Conditions.requireArgument(ArrayUtils.isNotEmpty(data));
        Conditions.requireArgument(startIndex >= 0);
        // Requiring endIndex > startIndex rejects a single-element range, where start equals end,
        // even though this range is inclusive.
        Conditions.requireArgument(endIndex > startIndex);

        // endIndex + 1 turns the inclusive end into copyOfRange's exclusive end. Example: data 5,
        // 1, 4 with range 0 to 1 copies 5, 1 and returns 1.
        return DiscreteSets.min(Arrays.copyOfRange(data, startIndex, endIndex + 1));
    }

    /**
     * 获取一个离散集的最大值
     *
     * @param set 离散集
     * @return 最大值
     */
    public static int max(@NonNull int[] set) {
        Conditions.requireArgument(ArrayUtils.isNotEmpty(set));
        return Arrays.stream(set).max().getAsInt();
    }

    /**
     * 获取指定下标（左闭右开）的元素集合的最大值
     *
     * @param data       数组
     * @param startIndex 起始下标（包含）
     * @param endIndex   结束下标（不包含）
     * @return 最大值
     */
    public static Integer max(@NonNull int[] data, int startIndex, int endIndex) {
        Conditions.requireArgument(ArrayUtils.isNotEmpty(data));
        Conditions.requireArgument(startIndex >= 0);
        Conditions.requireArgument(endIndex > startIndex);

        // Bounds are handled as in the exclusive min, including zero padding past the array end.
        return DiscreteSets.max(Arrays.copyOfRange(data, startIndex, endIndex));
    }

    /**
     * 获取指定下标（闭区间）的数组中的最大值
     *
     * @param data       数组
     * @param startIndex 起始下标（包含）
     * @param endIndex   结束下标（包含）
     * @return 最大值
     */
    public static Integer maxWithEnd(@NonNull int[] data, int startIndex, int endIndex) {
        Conditions.requireArgument(ArrayUtils.isNotEmpty(data));
        Conditions.requireArgument(startIndex >= 0);
        Conditions.requireArgument(endIndex > startIndex);

        // endIndex + 1 turns the inclusive end into copyOfRange's exclusive end.
        return DiscreteSets.max(Arrays.copyOfRange(data, startIndex, endIndex + 1));
    }

    /**
     * 获取离散集的最大起伏
     *
     * @param data 离散集
     * @return 最大值与最小值之差
     */
    public static int maxUndulate(@NonNull int[] data) {
        Conditions.requireArgument(ArrayUtils.isNotEmpty(data));

        int maxValue = DiscreteSets.max(data);
        int minValue = DiscreteSets.min(data);

        // Example: 3, 9, 4 gives 9 - 3 = 6.
        return maxValue - minValue;
    }

    /**
     * 获取离散集的最大起伏
     *
     * @param data       数组
     * @param startIndex 起始下标（包含）
     * @param endIndex   结束下标（不包含）
     * @return 最大值与最小值之差
     */
    public static int maxUndulate(@NonNull int[] data, int startIndex, int endIndex) {
        Conditions.requireArgument(ArrayUtils.isNotEmpty(data));
        Conditions.requireArgument(startIndex >= 0);
        Conditions.requireArgument(endIndex > startIndex);

        // max and min each copy and scan the range on their own.
        int maxValue = DiscreteSets.max(data, startIndex, endIndex);
        int minValue = DiscreteSets.min(data, startIndex, endIndex);

        return maxValue - minValue;
    }

    /**
     * 获取离散集的最大起伏
     *
     * @param data       数组
     * @param startIndex 起始下标（包含）
     * @param endIndex   结束下标（包含）
     * @return 最大值与最小值之差
     */
    public static int maxUndulateWithEnd(@NonNull int[] data, int startIndex, int endIndex) {
        Conditions.requireArgument(ArrayUtils.isNotEmpty(data));
        Conditions.requireArgument(startIndex >= 0);
        Conditions.requireArgument(endIndex > startIndex);

        // Both calls treat endIndex as inclusive.
        int maxValue = DiscreteSets.maxWithEnd(data, startIndex, endIndex);
        int minValue = DiscreteSets.minWithEnd(data, startIndex, endIndex);

        return maxValue - minValue;
    }

    /**
     * 获取指定数值的所有组合
     *
     * @param array  元素数组
     * @param target 目标值
     * @return 所有组合
     */
    public static List<List<Integer>> combinationAll(int[] array, int target) {
        Conditions.requireArgument(ArrayUtils.isNotEmpty(array));
        // The caller's array is sorted in place; recursionFind relies on ascending order to break
        // early.
        Arrays.sort(array);
        List<Integer> subset = new ArrayList<>();
        List<List<Integer>> res = new ArrayList<>();
        // The search starts at index 0 with the full target; a target of 0 yields one empty
        // combination.
        recursionFind(array, subset, 0, target, res);
        return res;
    }

    /**
     * 定长组合（获取所有定长组合）
     *
     * @param input   元素数组
     * @param target  目标值
     * @param fixSize 组合长度
     * @return 所有定长组合
     */
    public static List<List<Integer>> combinationFixSize(int[] input, int target, int fixSize) {
        // toObject boxes into a new array, so the sort in the private overload does not reorder
        // the caller's int[].
        return combinationFixSize(ArrayUtils.toObject(input), target, fixSize);
    }

    /**
     * 定长组合（获取所有定长组合）
     *
     * @param input   元素数组
     * @param target  目标值
     * @param fixSize 组合长度
     * @return 所有定长组合
     */
    private static List<List<Integer>> combinationFixSize(Integer[] input, int target, int fixSize) {
        if (ArrayUtils.isEmpty(input)) {
            throw new IllegalArgumentException("传入数组为空");
        }

        // Values above target are not filtered here; findCombination's break stops at them. A
        // fixSize of 0 returns one empty combination when target is 0 and nothing otherwise.
        Arrays.sort(input);
        List<List<Integer>> res = new ArrayList<>();
        findCombination(input, new LimitedList(fixSize), 0, target, res);
        return res;
    }

    /**
     * 获取指定数值的所有组合（同一组合中的元素等长，并且元素数量最少）
     *
     * @param array  元素数组
     * @param target 目标值
     * @return 组合列表
     */
    public static List<List<Integer>> combinationListMin(int[] array, int target) {
        if (ArrayUtils.isEmpty(array)) {
            throw new IllegalArgumentException("传入数组为空");
        }

        Arrays.sort(array);
        List<List<Integer>> res = new ArrayList<>();

        // Filtering the sorted array keeps ascending order and drops values above target.
        Integer[] input = IntStream.of(array).filter(ele -> ele <= target).boxed().toArray(Integer[]::new);
        // With no value at or below target, the empty list is returned without searching.
        if (ArrayUtils.isEmpty(input)) {
            return res;
        }

        // Sizes grow from 1, so the first non-empty result has the fewest elements; the bound uses
        // array.length, and sizes above input.length find nothing. Example: 1, 2, 3, 4 with target
        // 4 gives [[4]] at size 1.
        for (int i = 1; i < array.length + 1; i++) {
            res = combinationFixSize(input, target, i);
            if (CollectionUtils.isNotEmpty(res)) {
                break;
            }
        }

        return res;
    }

    /**
     * 获取指定数值的所有组合（同一组合中的元素等长，并且元素数量最多）
     *
     * @param array  元素数组
     * @param target 目标值
     * @return 组合列表
     */
    public static List<List<Integer>> combinationListMax(int[] array, int target) {
        if (ArrayUtils.isEmpty(array)) {
            throw new IllegalArgumentException("传入数组为空");
        }

        Arrays.sort(array);

        Integer[] input = IntStream.of(array).filter(ele -> ele <= target).boxed().toArray(Integer[]::new);

        List<List<Integer>> res = new ArrayList<>();
        if (ArrayUtils.isEmpty(input)) {
            return res;
        }
        // Sizes shrink from the full length, so the first hit has the most elements. Example: 1,
        // 2, 3, 4 with target 4 finds nothing at sizes 4 and 3 (the smallest triple sums to 6),
        // then gives [[1, 3]] at size 2.
        for (int i = array.length; i > 0; i--) {
            res = combinationFixSize(input, target, i);
            if (CollectionUtils.isNotEmpty(res)) {
                break;
            }
        }

        return res;
    }

    /**
     * 递归求组合
     *
     * @param array 已排序的数组
     * @param subset 当前子集
     * @param startIndex 起始位置
     * @param target 剩余目标值
     * @param res 返回的组合
     */
    private static void recursionFind(int[] array, List<Integer> subset, int startIndex, int target, List<List<Integer>> res) {
        // The list is copied because subset keeps changing as the search backtracks.
        if (target == 0) {
            res.add(new ArrayList<>(subset));
            return;
        }

        for (int i = startIndex; i < array.length; i++) {
            // Later values are no smaller, so none of them can fit either.
            if (array[i] > target) {
                break;
            }

            subset.add(array[i]);

            // Moving to i + 1 uses each position at most once, with the remaining target reduced
            // by the picked value.
            recursionFind(array, subset, i + 1, target - array[i], res);
            // 回溯（减法）
            subset.remove(subset.size() - 1);
        }
    }

    private static void findCombination(Integer[] input, LimitedList limitedList, int startIdx, int target, List<List<Integer>> list) {
        // A match needs both the exact sum and exactly size picks.
        if (limitedList.isMatch(target)) {
            list.add(new ArrayList<>(limitedList.sub));
            return;
        }

        if (limitedList.isFull()) {
            return;
        }

        for (int j = startIdx; j < input.length; j++) {
            // 超出目标值，或已达到目标值但仍剩多于一个空位
            if (input[j] + limitedList.sum > target || (input[j] + limitedList.sum == target && limitedList.isMoreOneLess())) {
                break;
            }

            // With one slot left, only a value that reaches the target exactly can finish; smaller
            // values are skipped while the scan continues toward a larger one.
            if (limitedList.isOneLess() && (input[j] + limitedList.sum) != target) {
                continue;
            }

            limitedList.add(input[j]);
            findCombination(input, limitedList, j + 1, target, list);
            // remove(Integer) goes to List.remove(Object) and drops the first equal element, not
            // an index; because picks are added in non-decreasing order, this leaves the same
            // values as dropping the last pick.
            limitedList.remove(input[j]);
        }
    }

    /**
     * 子集
     */
    private static final class LimitedList {
        /**
         * sub holds the current picks, size is the required count, and sum is kept equal to their
         * total through add and remove only.
         */
        private final List<Integer> sub = new ArrayList<>();
        private final int size;
        private int sum;

        private LimitedList(int size) {
            this.size = size;
            this.sum = 0;
        }

        private void add(Integer ele) {
            sub.add(ele);
            this.sum += ele;
        }

        private void remove(Integer ele) {
            sub.remove(ele);
            this.sum -= ele;
        }

        private boolean isMatch(int target) {
            return this.sum == target && isFull();
        }

        private boolean isFull() {
            return CollectionUtils.size(sub) == size;
        }

        private boolean isOneLess() {
            return size == CollectionUtils.size(sub) + 1;
        }

        private boolean isMoreOneLess() {
            return size > CollectionUtils.size(sub) + 1;
        }
    }

}
