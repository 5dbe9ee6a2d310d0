/*
 * Builds unmodifiable Sets that keep first-insertion order through LinkedHashSet, rejecting null
 * elements with NullPointerException. Duplicates are not refused; the later occurrence is dropped.
 * Every path copies into a new set, so later changes to the source do not show in the result.
 */
package com.huawei.baize.avauger.collect;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * 不可变集合工具类，保留插入顺序
*/
public final class ImmutableSet<E> {
    private ImmutableSet(){}

    /**
     * 返回一：保留顺序，不可为null不可重复元素的不可变集合列表
     *
     * @param elements 保留顺序，不可为null不可重复元素集合
     * @param <E> 类型
     * @return 返回一：保留顺序，不可为null不可重复元素的不可变集合列表
     */
    public static <E> Set<E> of(E[] elements) {
        // Input {a, b, a} yields [a, b]: the duplicate is silently dropped and a keeps its first
        // position.
        Objects.requireNonNull(elements);
        Set<E> tempSet = new LinkedHashSet<>(elements.length);
        for (E element: elements) {
            Objects.requireNonNull(element);
            tempSet.add(element);
        }
        return Collections.unmodifiableSet(tempSet);
    }

    /**
     * 返回一：保留顺序，不可为null不可重复元素的不可变集合列表
     *
     * @param elements 保留顺序，不可为null不可重复元素集合
     * @param <E> 类型
     * @return 返回一：保留顺序，不可为null不可重复元素的不可变集合列表
     */
    public static <E> Set<E> copyOf(Collection<? extends E> elements) {
        Objects.requireNonNull(elements);
        Set<E> tempSet = new LinkedHashSet<>(elements.size());
        for (E element : elements) {
            Objects.requireNonNull(element);
            tempSet.add(element);
        }
        return Collections.unmodifiableSet(tempSet);
    }

    /**
     * 不可变集合构造器
     *
     * @param <E> 类型
     */
    public static class Builder<E>{
        private final Set<E> tempSet;

        public Builder(){
            tempSet = new LinkedHashSet<>();
        }

        public Builder<E> add(E element){
            Objects.requireNonNull(element);
            tempSet.add(element);
            return this;
        }
        /**
         * Consumes the iterator. Elements added before a null stay in the builder when add throws.
         */
        public Builder<E> addAll(Iterator<? extends E> elements){
            Objects.requireNonNull(elements);
            while (elements.hasNext()) {
                add(elements.next());
            }
            return this;
        }
        public Builder<E> addAll(Iterable<? extends E> elements){
            Objects.requireNonNull(elements);
            Iterator<? extends E> iterator = elements.iterator();
            while (iterator.hasNext()){
                add(iterator.next());
            }
            return this;
        }
        /**
         * Builds from a copy, so the builder can keep receiving elements without changing sets it
         * already returned.
         */
        public Set<E> build(){
            return Collections.unmodifiableSet(new LinkedHashSet<>(tempSet));
        }
    }

}
