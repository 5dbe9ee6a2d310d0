package com.huawei.baize.avauger.collect;

import java.util.Collection;

/**
 * Iterable 工具类
 *
 */
public final class Iterables {
    private Iterables() {
    }

    /**
     * 将Iterable中的元素全部加入集合
     *
     * @param addTo         目标集合
     * @param elementsToAdd 要加入的元素
     * @param <T>           元素类型
     * @return 集合是否改变
     */
    public static <T> boolean addAll(Collection<T> addTo, Iterable<? extends T> elementsToAdd) {
        boolean changed = false;
        for (T element : elementsToAdd) {
            changed |= addTo.add(element);
        }
        return changed;
    }
}
