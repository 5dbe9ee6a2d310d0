package com.huawei.baize.avauger.util;

import com.huawei.baize.avauger.annotation.Tip;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 集合工具类
 */
public final class CollectionUtils {
    private CollectionUtils() {
    }

    /**
     * 判断集合是否为null或者空集合
     *
     * @param col 判断对象
     * @return 布尔值
     */
    public static boolean isEmpty(Collection<?> col) {
        return col == null || col.isEmpty();
    }

    /**
     * 判断集合是否不为null且不为空集合
     *
     * @param col 判断对象
     * @return 布尔值
     */
    public static boolean isNotEmpty(Collection<?> col) {
        return !isEmpty(col);
    }

    /**
     * 返回元素在列表中出现的次数
     *
     * @param col 给定集合
     * @param obj 给定元素
     * @return 元素在集合中的次数
     */
    public static int count(Collection<?> col, Object obj) {
        if (col == null) {
            return 0;
        }

        // A null obj counts the null elements in col.
        return Collections.frequency(col, obj);
    }

    /**
     * 返回两个数组的简单拼接（即将col2放到col1之后，允许重复元素）
     *
     * @param col1 集合一
     * @param col2 集合二
     * @param <T>  泛型
     * @return 拼接后的集合
     */
    public static <T> Collection<T> concat(Collection<T> col1, Collection<T> col2) {
        // When both are empty the result is the shared immutable empty list, so adding to it
        // throws; every other path returns a new ArrayList.
        if (isEmpty(col1) && isEmpty(col2)) {
            return Collections.emptyList();
        }

        if (isEmpty(col1)) {
            return new ArrayList<>(col2);
        }

        if (isEmpty(col2)) {
            return new ArrayList<>(col1);
        }

        return Stream.concat(col1.stream(), col2.stream())
                .collect(Collectors.toList());
    }

    /**
     * 返回多个集合的简单拼接（即将col2放到col1之后，允许重复元素）
     *
     * @param cols 待拼接集合，要求共享同一泛型
     * @param <T>  泛型
     * @return 拼接后的集合
     */
    @SafeVarargs
    public static <T> Collection<T> concat(Collection<T>... cols) {
        // Unlike the two-argument form, null entries are not skipped: a null collection in cols
        // throws NullPointerException.
        return Stream.of(cols)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    /**
     * 返回两个数组中互不相同的所有元素集合（会根据元素的equals方法进行去重）
     *
     * @param col1 集合一
     * @param col2 集合二
     * @param <T>  泛型
     * @return 拼接后的集合
     */
    public static <T> Collection<T> concatDistinct(Collection<T> col1, Collection<T> col2) {
        if (isEmpty(col1) && isEmpty(col2)) {
            return Collections.emptyList();
        }

        if (isEmpty(col1)) {
            return col2.stream().distinct().collect(Collectors.toList());
        }

        if (isEmpty(col2)) {
            return col1.stream().distinct().collect(Collectors.toList());
        }

        // distinct keeps the first occurrence, so col1's elements come before col2's.
        return Stream.concat(col1.stream(), col2.stream())
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * 返回多个集合中互不相同的所有元素集合（会根据元素的equals方法进行去重）
     *
     * @param cols 待拼接集合，要求共享同一泛型
     * @param <T>  泛型
     * @return 拼接后的集合
     */
    @SafeVarargs
    public static <T> Collection<T> concatDistinct(Collection<T>... cols) {
        return Stream.of(cols)
                .flatMap(Collection::stream)
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * 求两个集合的并集元素（考虑元素个数）：对每个元素，并集集合中保留较大的元素个数
     * <pre class="code">
     *      <code>col1</code> = {1, 1, 2, 3, 3, 3, 4},
     *      <code>col2</code> = {2, 2, 3, 3, 4}
     *      则union(col1, col2) = {1, 1, 2, 2, 3, 3, 3, 4}
     * </pre>
     *
     * @param col1 集合一
     * @param col2 集合二
     * @param <T>  泛型
     * @return 数组并集
     */
    public static <T> Collection<T> union(Collection<T> col1, Collection<T> col2) {
        if (isEmpty(col1) && isEmpty(col2)) {
            return Collections.emptyList();
        }

        if (isEmpty(col1)) {
            return new ArrayList<>(col2);
        }

        if (isEmpty(col2)) {
            return new ArrayList<>(col1);
        }

        List<T> list = new ArrayList<>(Math.max(col1.size(), col2.size()));
        Map<T, Integer> map1 = getCounterMap(col1);
        Map<T, Integer> map2 = getCounterMap(col2);
        // The result follows HashSet order, not input order. Each element appears max(count1,
        // count2) times; e.g. 3 appears 3 times in col1 and 2 in col2, giving 3 copies.
        Set<T> setOfCols = new HashSet<>(col1);
        setOfCols.addAll(col2);
        for (T elem : setOfCols) {
            list.addAll(
                    Collections.nCopies(Math.max(map1.getOrDefault(elem, 0), map2.getOrDefault(elem, 0)), elem));
        }

        return list;
    }

    /**
     * 返回列表中所有元素统计map
     *
     * @param iter 集合
     * @param <T>  泛型
     * @return 元素计数map
     */
    public static <T> Map<T, Integer> getCounterMap(Iterable<? extends T> iter) {
        if (iter == null) {
            // The empty map is immutable; callers must not add to it.
            return Collections.emptyMap();
        }

        Map<T, Integer> counterMap = new HashMap<>();
        for (final T obj : iter) {
            // A null element is counted under the null key.
            counterMap.merge(obj, 1, Integer::sum);
        }

        return counterMap;
    }

    /**
     * 求二者的交集（考虑元素个数）
     * <pre class="code">
     *      &#064;Tip(&quot;本方法会考虑元素数目，如集合A={1, 2, 3, 3, 3}，集合B={2, 3, 3}，则intersection(A, B) = {2, 3, 3}。&quot; +
     *              &quot;若希望保留A在B中存在的所有元素，即得到{2, 3, 3, 3}，请使用A.retainAll(B)等JDK原生方法&quot;)
     * </pre>
     *
     * @param col1 集合一
     * @param col2 集合二
     * @param <T>  泛型
     * @return 数组集合
     */
    @Tip("本方法会考虑元素数目，如集合A={1, 2, 3, 3, 3}，集合B={2, 3, 3}，则intersection(A, B) = {2, 3, 3}。" +
            "若希望保留A在B中存在的所有元素，即得到{2, 3, 3, 3}，请使用A.retainAll(B)等JDK原生方法")
    public static <T> Collection<T> intersection(Collection<T> col1, Collection<T> col2) {
        if (isEmpty(col1) || isEmpty(col2)) {
            return Collections.emptyList();
        }

        List<T> list = new ArrayList<>(Math.min(col1.size(), col2.size()));
        Map<T, Integer> map1 = getCounterMap(col1);
        Map<T, Integer> map2 = getCounterMap(col2);
        // Only col1's distinct elements need visiting, since anything absent from col1 gets min(0,
        // n) = 0. For A={1,2,3,3,3} and B={2,3,3}, 3 gives min(3, 2) = 2 copies.
        Set<T> setOfCol = new HashSet<>(col1);
        for (T elem : setOfCol) {
            list.addAll(
                    Collections.nCopies(Math.min(map1.getOrDefault(elem, 0), map2.getOrDefault(elem, 0)), elem));
        }

        return list;
    }

    /**
     * 求二者的交集（互相去重）
     *
     * @param col1 集合一
     * @param col2 集合二
     * @param <T>  泛型
     * @return 数组集合
     */
    public static <T> Collection<T> intersectionDistinct(Collection<T> col1, Collection<T> col2) {
        // Only null is checked here; an empty side still yields an empty list. The order follows
        // col1, and contains is a linear scan when col2 is a list.
        if (col1 == null || col2 == null) {
            return Collections.emptyList();
        }

        return col1.stream()
            .filter(col2::contains)
            .distinct()
            .collect(Collectors.toList());
    }

    /**
     * 求二者的析取（取差值绝对值，考虑元素个数）
     * <pre class="code">
     *      <code>col1</code> = {1, 1, 2, 3, 3, 3, 4},
     *      <code>col2</code> = {2, 2, 3, 3, 4}
     *      则disjunction(col1, col2) = {1, 1, 2, 3}
     * </pre>
     *
     * @param col1 集合一
     * @param col2 集合二
     * @param <T>  泛型
     * @return 数组集合
     */
    public static <T> Collection<T> disjunction(Collection<T> col1, Collection<T> col2) {
        if (isEmpty(col1) && isEmpty(col2)) {
            return Collections.emptyList();
        }

        if (isEmpty(col1)) {
            return new ArrayList<>(col2);
        }

        if (isEmpty(col2)) {
            return new ArrayList<>(col1);
        }

        final List<T> list = new ArrayList<>();
        final Map<T, Integer> map1 = getCounterMap(col1);
        final Map<T, Integer> map2 = getCounterMap(col2);
        Set<T> setOfCols = new HashSet<>(col1);
        setOfCols.addAll(col2);
        // Each element appears |count1 - count2| times. With the javadoc inputs: 1 gives |2-0| =
        // 2, 2 gives |1-2| = 1, 3 gives |3-2| = 1 and 4 gives 0, so the result is {1, 1, 2, 3}.
        setOfCols.forEach(elem ->
                list.addAll(Collections.nCopies(Math.abs(map1.getOrDefault(elem, 0) - map2.getOrDefault(elem, 0)), elem))
        );

        return list;
    }

    /**
     * 求二者的差值（考虑元素个数）
     * <pre class="code">
     *      &#064;Tip(&quot;本方法会考虑元素数目，如集合A={1, 2, 3, 3, 3}，集合B={2, 3, 3}，则subtract(A, B) = {1, 3}。&quot; +
     *              &quot;若希望剔除A在B中存在的所有元素，即得到{1}，请使用A.removeAll(B)等JDK原生方法&quot;)
     * </pre>
     *
     * @param col1 集合一
     * @param col2 集合二
     * @param <T>  泛型
     * @return 数组集合
     */
    @Tip("本方法会考虑元素数目，如集合A={1, 2, 3, 3, 3}，集合B={2, 3, 3}，则subtract(A, B) = {1, 3}。" +
            "若希望剔除A在B中存在的所有元素，即得到{1}，请使用A.removeAll(B)等JDK原生方法")
    public static <T> Collection<T> subtract(Collection<T> col1, Collection<T> col2) {
        if (isEmpty(col1)) {
            // A new mutable list is returned here, unlike the immutable empty list the other
            // methods return.
            return new ArrayList<>();
        }

        if (isEmpty(col2)) {
            return new ArrayList<>(col1);
        }

        List<T> list = new ArrayList<>();
        Map<T, Integer> map1 = getCounterMap(col1);
        Map<T, Integer> map2 = getCounterMap(col2);
        // Elements only in col2 would give max(0-n, 0) = 0 copies, so col1's elements suffice. For
        // A={1,2,3,3,3} and B={2,3,3}, 3 gives max(3-2, 0) = 1 copy.
        Set<T> setOfCols = new HashSet<>(col1);
        for (T elem : setOfCols) {
            list.addAll(Collections.nCopies(Math.max(map1.getOrDefault(elem, 0) - map2.getOrDefault(elem, 0), 0), elem));
        }

        return list;
    }

    /**
     * 判断两个集合完全相等（考虑元素个数、顺序无关）
     *
     * @param col1 集合1
     * @param col2 集合2
     * @return 布尔值
     */
    public static boolean isEqualCollection(Collection<?> col1, Collection<?> col2) {
        if (col1 == null && col2 == null) {
            return true;
        }

        if (col1 == null || col2 == null) {
            return false;
        }

        if (col1.size() != col2.size()) {
            return false;
        }

        Map<Object, Integer> map1 = getCounterMap(col1);
        Map<Object, Integer> map2 = getCounterMap(col2);
        // With equal sizes and equal distinct counts, checking map1's keys is enough: a key
        // missing from map2 defaults to 0, which never equals a count of at least 1.
        if (map1.size() != map2.size()) {
            return false;
        }

        for (Object obj : map1.keySet()) {
            // Objects.equals compares the Integer values; == would compare references and fail for
            // counts outside the Integer cache.
            if (!Objects.equals(map1.getOrDefault(obj, 0), map2.getOrDefault(obj, 0))) {
                return false;
            }
        }

        return true;
    }

    /**
     * 判断集合是否为子集
     * <pre class="code">
     *     &#064;Tip(&quot;本方法考虑元素数目，如集合sub={2, 3}，集合col={2, 3, 3}，则isSubCollection(sub, col)为true，反之为false。&quot; +
     *              &quot;若不关注集合元素数目，可选用CollectionUtils.containsAll(col, sub)或col.containsAll(sub)方法&quot;)
     * </pre>
     *
     * @param sub 子集
     * @param col 总集
     * @return 布尔值
     */
    @Tip("本方法考虑元素数目，如集合sub={2, 3}，集合col={2, 3, 3}，则isSubCollection(sub, col)为true，反之为false。" +
            "若不关注集合元素数目，可选用CollectionUtils.containsAll(col, sub)或col.containsAll(sub)方法")
    public static boolean isSubCollection(Collection<?> sub, Collection<?> col) {
        // A null argument is never a subset, but an empty non-null sub is a subset of any non-null
        // col.
        if (sub == null || col == null) {
            return false;
        }

        Map<Object, Integer> map1 = getCounterMap(sub);
        Map<Object, Integer> map2 = getCounterMap(col);
        for (Object obj : sub) {
            // False when sub holds more copies than col; e.g. sub={2,3,3} against col={2,3} fails
            // on 3 (2 > 1).
            if (map1.getOrDefault(obj, 0) > map2.getOrDefault(obj, 0)) {
                return false;
            }
        }

        return true;
    }

    /**
     * 判断集合col2中的所有元素是否都在col1中
     *
     * <pre class="code">
     *      &#064;Tip("若集合2数据量较大，建议先调用CollectionUtils.newHashSet(col2)转换为HashSet再执行本方法。此外应注意，col1非空col2为空时本方法返回false")
     * </pre>
     *
     * @param col1 集合1
     * @param col2 集合2
     *
     * @return 布尔值
     */
    @Tip("若集合2数据量较大，建议先调用CollectionUtils.newHashSet(col2)转换为HashSet再执行本方法。此外应注意，col1非空col2为空时本方法返回false")
    public static boolean containsAll(Collection<?> col1, Collection<?> col2) {
        // Collection.containsAll would return true for an empty col2; here any empty or null side
        // gives false.
        if (isEmpty(col1) || isEmpty(col2)) {
            return false;
        }

        return col1.containsAll(col2);
    }

    /**
     * 判断两个集合是否存在共有元素
     *
     * <pre class="code">
     *      &#064;Tip("若集合数据量较大，建议先调用CollectionUtils.newHashSet(col)转换为HashSet再执行本方法")
     * </pre>
     *
     * @param col1 集合1
     * @param col2 集合2
     *
     * @return 布尔值
     */
    @Tip("若集合数据量较大，建议先调用CollectionUtils.newHashSet(col)转换为HashSet再执行本方法")
    public static boolean containsAny(Collection<?> col1, Collection<?> col2) {
        if (isEmpty(col1) || isEmpty(col2)) {
            return false;
        }

        // 若Collection1是Set类型，则无需处理（contains方法效率默认为O(1)）
        // 若Collection2是Set类型且Collection1非Set类型，则反转使用
        // 若二者都不是Set类型，则优先用短的集合遍历
        Collection<?> iterated;
        Collection<?> contains;
        if (col1 instanceof Set) {
            iterated = col2;
            contains = col1;
        } else if (!(col2 instanceof Set) && col2.size() < col1.size()) {
            iterated = col2;
            contains = col1;
        } else {
            iterated = col1;
            contains = col2;
        }

        // Swapping the roles is safe because sharing an element is symmetric.
        return contains(iterated, contains);
    }

    /**
     * 判断col1中的元素是否有一个在col2中
     *
     * @param col1 集合1
     * @param col2 集合2
     *
     * @return 布尔值
     */
    private static boolean contains(Collection<?> col1, Collection<?> col2) {
        // Stops at the first shared element; an empty col1 gives false.
        for (Object object : col1) {
            if (col2.contains(object)) {
                return true;
            }
        }

        return false;
    }
}
