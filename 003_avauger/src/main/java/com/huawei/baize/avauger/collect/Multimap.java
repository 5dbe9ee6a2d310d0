package com.huawei.baize.avauger.collect;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * 一键多值的Map<br>
 * 与 {@link Table}不同的是，该类的一些方法比 ({@code Map<K,Collection<V>>}) 更加简洁<br>
 * Multimap有给定键和值，值的存在形式为Collection<br>
 * 该类方法的行为与将{@link List} 值添加到 {@link Map}中相似<br>
 * 添加元素时，键重复则会将值存在在其相同的键对应的集合中<br>
 *
 * <pre>
 * 具体实现类有：
 * {@link ArrayListMultimap}：存入元素无序
 * {@link LinkedListMultimap}：存入元素有序
 * {@link HashMultimap}：存入元素无序，但是有新增的方法
 * </pre>
 *
 */
public interface Multimap<K, V> {
    /**
     * 添加一对 key-value
     *
     * @param key   键
     * @param value 值
     * @return 不安全
     */
    V put(K key, V value);

    /**
     * 通过key获取value
     *
     * @param key 键
     * @return value值
     */
    Collection<V> get(K key);

    /**
     * 是否存在某个key
     *
     * @param key 键
     * @return 是否包含key的Boolean值
     */
    boolean containsKey(K key);

    /**
     * 获取Map的keys的视图
     *
     * @return keys的视图
     */
    Set<K> keySet();

    /**
     * 获取Map的values的视图
     *
     * @return values的完全视图
     */
    Collection<V> values();

    /**
     * 删除key和value，如果key不存在，则删除没有影响<br>
     *
     * @param key   键
     * @param value 值
     * @return 如果key-valuet删除成功，则返回true，否则返回false
     */
    boolean remove(K key, V value);

    /**
     * 是否存在某个key和value的组合
     *
     * @param key   键
     * @param value 值
     * @return 如果key和value存在，则返回true
     */
    boolean containsEntry(K key, V value);

    /**
     * 将所有值加入指定key中
     *
     * @param key    键
     * @param values 可迭代的Value值
     * @return 是否存入
     */
    boolean putAll(K key, Iterable<? extends V> values);

    /**
     * 将自身转化为{@code Map<K, Collection<V>>}
     *
     * @return 映射集合
     */
    Map<K, Collection<V>> asMap();
}
