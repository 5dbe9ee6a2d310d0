/*
 * Static helpers build unmodifiable Lists from varargs, from a collection, or through a Builder,
 * and reject null elements with NullPointerException. Each one copies the elements into a new
 * ArrayList, so later changes to the source do not show in the result.
 */
package com.huawei.baize.avauger.collect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * 不可变列表工具类
 *
 * 官方java特性内建不可变集合类：Collections.unmodifiableList(list) 针对原始数据的进入函数，
 * 即传入后返回，原始数据仍然是可变的，只是接收对象不可变改。
 */
public final class ImmutableList {

    private ImmutableList(){}

    /**
     * 将给定元素置于按传递顺序列表中
     *
     * @param elements 给定不可为null元素
     * @param <E> 类型
     * @return 不可变列表
     */
    @SafeVarargs
    public static <E> List<E> of(E... elements){
        // Fails on a null array or on the first null element. The partly filled list is then
        // discarded.
        Objects.requireNonNull(elements);
        ArrayList<E> tempList = new ArrayList<>(elements.length);
        for (E element : elements) {
            Objects.requireNonNull(element);
            tempList.add(element);
        }
        tempList.trimToSize();
        return Collections.unmodifiableList(tempList);
    }

    /**
     * 将给定元素从集合复制到不可变列表
     *
     * @param elements 给定集合
     * @param <E> 类型
     * @return 不可变列表
     */
    public static <E> List<E> copyOf(Collection<? extends E> elements){
        Objects.requireNonNull(elements);
        ArrayList<E> tempList = new ArrayList<>(elements.size());
        for (E element: elements){
            Objects.requireNonNull(element);
            tempList.add(element);
        }
        tempList.trimToSize();
        return Collections.unmodifiableList(tempList);
    }

    /**
     *
     * @return 不可变列表构造器
     * @param <E>类型
     */
    public static <E> Builder<E> builder(){
        return new Builder<>();
    }

    /**
     * The size only presets capacity. A negative size makes ArrayList throw
     * IllegalArgumentException, and 0 falls back to the default constructor.
     */
    public static<E> Builder<E> builderWithExpectedSize(int expectedSize){
        return new Builder<>(expectedSize);
    }

    public static final class Builder<E> {
        private final ArrayList<E> tempList;

        /**
         * 默认无容量
         */
        public Builder(){
            this(0);
        }
        Builder(int capacity){
            if (capacity == 0){
                this.tempList = new ArrayList<>();
            }else {
                this.tempList = new ArrayList<>(capacity);
            }

        }

        /**
         * 添加单个元素，返回this以便链式调用
         *
         * @param element 单个添加的元素
         * @return 返回Builder
         */
        public Builder<E> add(E element){
            Objects.requireNonNull(element);
            tempList.add(element);
            return this;
        }

        /**
         * 添加全部
         *
         * @param elements 可迭代统一添加的元素
         * @return Builder
         */
        public Builder<E> addAll(Iterable<? extends E> elements){
            // Elements added before a null one stay in the builder when add throws.
            for (E element : elements) {
                this.add(element);
            }
            return this;
        }

        /**
         * 添加全部
         *
         * @param elements 迭代添加的元素
         * @return Builder
         */
        public Builder<E> addAll(Iterator<? extends E> elements){
            // Consumes the iterator. As with the Iterable variant, elements added before a null
            // stay in the builder.
            while (elements.hasNext()){
                this.add(elements.next());
            }
            return this;
        }
        /**
         * Copies the list, so later adds to this builder do not change a list it already returned.
         */
        public List<E> build(){
            tempList.trimToSize();
            return Collections.unmodifiableList(new ArrayList<>(tempList));
        }
    }

}
