/*
 * Finds combinations of elements from a generic array whose values, read through a caller-supplied
 * function, add up to a target. Each public method first sorts the caller's array in place by that
 * value, and the ascending order lets both searches stop a loop as soon as a value overshoots.
 * combinationAll runs an unbounded backtracking search. The min and max variants drop elements
 * above the target, then try one combination size at a time with findCombination and return the
 * results of the first size that yields any. Input carries the array, start index and remaining
 * target for each recursion frame, while LimitedList holds the current picks and their running
 * sum.
 */
package com.huawei.baize.base.math;

import com.huawei.baize.base.common.Conditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * 常用于离散集的操作
 *
 */
public final class DiscreteObjectSets {
    private DiscreteObjectSets() {
    }

    /**
     * 获取指定数值的所有组合
     *
     * @param array  元素数组
     * @param target 目标值
     * @param get    值获取函数
     * @param <T>    元素类型
     * @return 所有组合
     */
    public static <T> List<List<T>> combinationAll(T[] array, int target, Function<T, Integer> get) {
        Conditions.requireArgument(ArrayUtils.isNotEmpty(array));
        // Sorting reorders the caller's array; recursionFind relies on ascending order to break
        // early.
        Arrays.sort(array, Comparator.comparing(get));

        List<T> subset = new ArrayList<>();
        List<List<T>> res = new ArrayList<>();

        // Example: values 1, 2, 3 with target 3 give [1, 2] and [3]. Equal values at different
        // positions are picked separately, so results can repeat.
        recursionFind(new Input<>(array, 0, target, get), subset, res);

        return res;
    }

    /**
     * 获取指定数值的所有组合（同一组合中的元素等长，并且元素数量最少）
     *
     * @param array  元素数组
     * @param target 目标值
     * @param get    值获取函数
     * @param <T>    元素类型
     * @return 组合列表
     */
    public static <T> List<List<T>> combinationListMin(T[] array, int target, Function<T, Integer> get) {
        if (ArrayUtils.isEmpty(array)) {
            throw new IllegalArgumentException("传入数组为空");
        }

        Arrays.sort(array, Comparator.comparing(get));
        List<List<T>> res = new ArrayList<>();

        // sortedArray keeps only the leading elements whose value is at most target, so it can be
        // shorter than array.
        T[] sortedArray = filterLessTargetArray(array, target, get);

        // Sizes are tried from 1 upward, so the first non-empty result has the fewest elements.
        // Sizes above sortedArray.length find nothing, and if no size matches, res is the empty
        // list from the last attempt.
        for (int i = 1; i < array.length + 1; i++) {
            res = combinationFixSize(new Input<>(sortedArray, 0, target, get), i);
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
     * @param get    值获取函数
     * @param <T>    元素类型
     * @return 组合列表
     */
    public static <T> List<List<T>> combinationListMax(T[] array, int target, Function<T, Integer> get) {
        if (ArrayUtils.isEmpty(array)) {
            throw new IllegalArgumentException("传入数组为空");
        }
        Arrays.sort(array, Comparator.comparing(get));

        T[] sortedArray = filterLessTargetArray(array, target, get);

        List<List<T>> res = new ArrayList<>();
        // Counting down from the full length makes the first hit the one with the most elements.
        for (int i = array.length; i > 0; i--) {
            res = combinationFixSize(new Input<>(sortedArray, 0, target, get), i);
            if (CollectionUtils.isNotEmpty(res)) {
                break;
            }
        }

        return res;
    }

    /**
     * Returns the leading run of elements with value at most target; copyOf keeps the runtime
     * array type, so the result is still a T[].
     */
    private static <T> T[] filterLessTargetArray(T[] array, int target, Function<T, Integer> get) {
        int index = 0;
        for (; index < array.length; index++) {
            if (get.apply(array[index]) > target) {
                break;
            }
        }
        // 数组已排序，截掉大于目标值的元素
        return Arrays.copyOf(array, index);
    }

    /**
     * 定长组合（获取所有定长组合）
     *
     * @param input   输入参数
     * @param fixSize 组合长度
     * @param <T>     元素类型
     * @return 所有定长组合
     */
    private static <T> List<List<T>> combinationFixSize(Input<T> input, int fixSize) {
        // Nothing to search when every element exceeded the target.
        if (ArrayUtils.isEmpty(input.sortedArray)) {
            return Collections.emptyList();
        }

        List<List<T>> res = new ArrayList<>();
        findCombination(input, new LimitedList<>(fixSize, input.get), res);
        return res;
    }

    /**
     * 递归求组合
     *
     * @param input 输入
     * @param subset 子群
     * @param res 返回的组合
     */
    private static <T> void recursionFind(Input<T> input, List<T> subset, List<List<T>> res) {
        // A remaining target of zero means the picks sum to the original target; the list is
        // copied because subset keeps changing as the search backtracks.
        if (input.target == 0) {
            res.add(new ArrayList<>(subset));
            return;
        }

        for (int i = input.startIdx; i < input.sortedArray.length; i++) {
            int tmpI = input.getValue(i);
            // Later values are no smaller, so none of them can fit either.
            if (tmpI > input.target) {
                break;
            }

            subset.add(input.sortedArray[i]);

            // Moving to i + 1 uses each position at most once and picks positions in ascending
            // order, so one set of positions is reported once.
            Input<T> newInput = new Input<>(input.sortedArray, i + 1, input.target - tmpI, input.get);
            recursionFind(newInput, subset, res);
            // 回溯（减法）
            subset.remove(subset.size() - 1);
        }
    }

    private static <T> void findCombination(Input<T> input, LimitedList<T> limitedList, List<List<T>> list) {
        // A match needs both the exact sum and exactly size picks.
        if (limitedList.isMatch(input.target)) {
            list.add(new ArrayList<>(limitedList.sub));
            return;
        }

        if (limitedList.isFull()) {
            return;
        }

        for (int j = input.startIdx; j < input.sortedArray.length; j++) {
            int curVal = input.getValue(j);
            // 超出目标值，或已达到目标值但仍剩多于一个空位
            if (curVal + limitedList.sum > input.target ||
                (curVal + limitedList.sum == input.target && limitedList.isMoreOneLess())) {
                break;
            }

            // With one slot left, only a value that reaches the target exactly can finish, so
            // smaller values are skipped while the scan continues. Example: values 1, 2, 3, 4 with
            // target 5 and size 2: after picking 1 the loop skips 2 and 3 and takes 4, giving [[1,
            // 4], [2, 3]].
            if (limitedList.isOneLess() && curVal + limitedList.sum != input.target) {
                continue;
            }

            limitedList.add(input.sortedArray[j]);
            Input<T> newInput = new Input<>(input.sortedArray, j + 1, input.target, input.get);
            findCombination(newInput, limitedList, list);
            // Removing the last pick also subtracts its value from sum, so the next iteration
            // starts from the same state.
            limitedList.remove(limitedList.sub.size() - 1);
        }
    }

    /**
     * 子集
     */
    private static final class LimitedList<T> {
        /**
         * sub holds the current picks in ascending order, size is the required count, and sum is
         * kept equal to the total of their values through add and remove only.
         */
        private final List<T> sub = new ArrayList<>();
        private final int size;
        private int sum;
        private final Function<T, Integer> get;

        private LimitedList(int size, Function<T, Integer> get) {
            this.size = size;
            this.sum = 0;
            this.get = get;
        }

        private void add(T ele) {
            sub.add(ele);
            this.sum += get.apply(ele);
        }

        private void remove(int index) {
            this.sum -= get.apply(sub.get(index));
            sub.remove(index);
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

    /**
     * 输入参数
     */
    private static final class Input<T> {
        /**
         * 已排序的数组
         */
        private final T[] sortedArray;
        /**
         * 起始位置
         */
        private final int startIdx;
        /**
         * 目标值
         */
        private final int target;
        /**
         * 值获取函数
         */
        private final Function<T, Integer> get;

        private Integer getValue(int index) {
            return this.get.apply(sortedArray[index]);
        }

        /**
         * Each recursion step builds a new Input instead of changing one, so a frame's startIdx
         * and target stay fixed while deeper calls run.
         */
        public Input(T[] sortedArray, int startIdx, int target, Function<T, Integer> get) {
            this.sortedArray = sortedArray;
            this.startIdx = startIdx;
            this.target = target;
            this.get = get;
        }
    }
}
