package com.huawei.baize.base.comparator;

import java.util.Objects;

/**
 * 比较工具类
 */
public final class CompareUtils {
    private CompareUtils() {
    }

    /**
     * 比较两个可比较对象, null最小
     *
     * @param c1 对象1
     * @param c2 对象2
     * @param <T> 对象类型
     * @return 比较结果
     */
    public static <T extends Comparable<? super T>> int compare(T c1, T c2) {
        return compare(c1, c2, false);
    }

    /**
     * 比较两个对象: 均可比较时用compareTo, 否则依次比较hashCode和toString
     *
     * @param o1 对象1
     * @param o2 对象2
     * @param nullGreater null是否大于非null
     * @param <T> 对象类型
     * @return 比较结果
     */
    @SuppressWarnings("unchecked")
    public static <T> int compare(T o1, T o2, boolean nullGreater) {
        if (o1 == o2) {
            return 0;
        }
        if (o1 == null) {
            return nullGreater ? 1 : -1;
        }
        if (o2 == null) {
            return nullGreater ? -1 : 1;
        }
        if (o1 instanceof Comparable && o1.getClass().isInstance(o2)) {
            return ((Comparable<Object>) o1).compareTo(o2);
        }
        if (o1.equals(o2)) {
            return 0;
        }
        int result = Integer.compare(o1.hashCode(), o2.hashCode());
        if (result == 0) {
            result = Objects.toString(o1).compareTo(Objects.toString(o2));
        }
        return result;
    }
}
