package com.huawei.baize.base.map;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * MapCompareUtils. 基于key,对两个Map进行比较.比如Map1与map2的交集,Map1与Map2的差集，Map1与Map2的并集
 *
 */
public final class MapCompareUtils {
    private MapCompareUtils() {
    }

    /**
     * reduce opers of map.
     * @param left source Map
     * @param right another Map
     * @param <T> type of keys
     * @param <V> type of values
     * @return the entries of left whose keys are not in right
     */
    public static <T, V> Map<T, V> reduce(Map<T, V> left, Map<T, V> right) {
        // Every operation copies left first, so neither input map is modified. The result is
        // always a HashMap, so any ordering of the input is lost.
        Map<T, V> tmp = new HashMap<>(left);
        // Removing through the keySet view removes the matching entries from tmp.
        tmp.keySet().removeAll(right.keySet());
        return tmp;
    }

    /**
     * intersection opers of map.
     * @param left source Map
     * @param right another Map
     * @param <T> type of keys
     * @param <V> type of values
     * @return the entries of left whose keys are also in right
     */
    public static <T, V> Map<T, V> intersection(Map<T, V> left, Map<T, V> right) {
        Map<T, V> tmp = new HashMap<>(left);
        tmp.keySet().retainAll(right.keySet());
        return tmp;
    }

    /**
     * the union of map.
     * @param left source Map
     * @param right another Map
     * @param <T> type of keys
     * @param <V> type of values
     * @return the union of two sets
     */
    public static <T, V> Map<T, V> union(Map<T, V> left, Map<T, V> right) {
        Map<T, V> tmp = new HashMap<>(left);
        Set<T> set = tmp.keySet();
        // Keys present in both maps keep left's value. For example, left {a=1} and right {a=2,
        // b=3} give {a=1, b=3}.
        for (Map.Entry<T, V> entryR : right.entrySet()) {
            if (!set.contains(entryR.getKey())) {
                tmp.put(entryR.getKey(), entryR.getValue());
            }
        }
        return tmp;
    }
}
