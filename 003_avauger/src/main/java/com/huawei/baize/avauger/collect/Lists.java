package com.huawei.baize.avauger.collect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * List 工具类
 *
 */
public final class Lists {
    private Lists() {
    }

    /**
     * 从Array中创建List
     *
     * @param elements 数组参数
     * @param <E>      元素泛型
     * @return List集合
     */
    public static <E> List<E> newArrayList(E[] elements) {
        // A null array is rejected here. A null element inside the array is copied in as it is.
        Objects.requireNonNull(elements);
        // The result is a separate list, so later writes to the array do not show in it.
        List<E> tempList = new ArrayList<>();
        Collections.addAll(tempList, elements);
        return tempList;
    }

    /**
     * 创建指定容量的ArrayList
     *
     * @param initSize 初始化的容量大小
     * @param <E>      集合元素类型
     * @return 指定容量的ArrayList
     */
    public static <E> List<E> newArrayListWithCapacity(int initSize) {
        if (initSize < 0) {
            throw new IllegalArgumentException();
        }
        return new ArrayList<>(initSize);
    }

    /**
     * 从一个Iterable 创建 LinkedList
     *
     * @param elements 可迭代的元素集合
     * @param <E>      元素类型
     * @return 返回LinkedList
     */
    public static <E> List<E> newLinkedList(Iterable<? extends E> elements) {
        List<E> list = new LinkedList<>();
        Iterables.addAll(list, elements);
        return list;
    }

    /**
     * 从一个给定的List映射为另一个类型的List
     *
     * @param fromList List集合
     * @param function 类型转换方法
     * @param <R>      目标类型
     * @param <T>      数据类型
     * @return List 集合
     */
    public static <R, T> List<R> transform(List<T> fromList, Function<? super T, ? extends R> function) {
        Stream<? extends R> stream = fromList.stream().map(function);
        return stream.collect(Collectors.toList());
    }

    /**
     * 将List按固定大小分区切分，分区大小为指定的size
     *
     * @param list 给定的List
     * @param size 分割的大小
     * @param <E>  元素的类型
     * @return 切分后的List集合的List
     */
    public static <E> List<List<E>> partition(List<E> list, int size) {
        // list 不能为null
        Objects.requireNonNull(list);
        if (size < 0) {
            throw new IllegalArgumentException();
        }
        List<List<E>> subList = new ArrayList<>();
        if (list.isEmpty()) {
            return subList;
        }
        int length = list.size();
        // This rounds up. For example, 7 elements with size 3 give 7/3 = 2, plus 1 for the
        // remainder, so 3 partitions.
        int numOfPartitions = length / size + ((length % size == 0) ? 0 : 1);
        for (int i = 0; i < numOfPartitions; i++) {
            int from = i * size;
            // The last part is cut at length, so the example gives [0,3), [3,6) and [6,7).
            // addExact throws instead of wrapping if from + size passes Integer.MAX_VALUE.
            int to = Math.min(Math.addExact(from, size), length);
            // Each part is a view backed by list, so a structural change to list afterwards
            // invalidates the parts.
            subList.add(list.subList(from, to));
        }
        return subList;
    }
}
