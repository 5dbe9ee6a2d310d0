package com.huawei.baize.avauger.collect;

import java.util.Map;
import java.util.Set;

/**
 * bidirectional map 简而言之，Value值也是唯一的
 * 如果Value有重复，则 forcePut 把 重复的key置空
 *
 * @param <K> 键
 * @param <V> 值
 */
public interface BiMap<K,V> extends Map<K,V> {

    /**
     * {@inheritDoc}
     *
     * <p>Because a {@code BiMap} has unique values, this method will throw
     * {@link IllegalArgumentException} if you attempt to map a key to
     * an already-bound value and you haven't changed the value for that
     * key.
     */
    @Override
    V put(K key, V value);

    /**
     * 强制放入键值，若值已被其他键占用则覆盖原映射
     *
     * @param key 键
     * @param value 值
     * @return 键的原值或者返回null；
     */
    V forcePut(K key, V value);

    /**
     *
     * @param map 添加的键值
     * @throws IllegalArgumentException or NullPointerException if any key or
     *     value in {@code map} is already in the {@code BiMap}
     */
    @Override
    void putAll(Map<? extends K, ? extends V> map);

    /**
     *
     * @return  Returns a set of the unique values contained in this map. The
     *     set is backed by this map, so changes to one are reflected in the
     *     other. However, the set does not support modification
     *     operations like {@code remove} or {@code retainAll}, which can cause
     *     the map and the set to get out of sync.
     */
    @Override
    Set<V> values();

    /**
     *
     * @return  Returns the inverse view of this map, which maps each of
     *     this bimap's values to its associated key.  The two bimaps are
     *     backed by the same data; any changes to one will appear in the other.
     */
    BiMap<V,K> inverse();
}
