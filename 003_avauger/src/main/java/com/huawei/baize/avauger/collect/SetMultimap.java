package com.huawei.baize.avauger.collect;

import java.util.Collection;
import java.util.Map;

/**
 * SetMultimap是一个特殊的Multimap，它是一个Set的映射形态<br>
 * 该接口只是对Multimap接口的扩展<br>
 * 它的相关实现类有{@link HashMultimap}{@link LinkedHashMultimap}    <br>
 * 具体要注意，Set集合的特点导致当k-v相同时，会被覆盖
 *
 */
public interface SetMultimap<K, V> extends Multimap<K, V> {
    /**
     * 将自身转化为{@code Map<K, Collection<V>>}<br>
     *
     * <br>
     * 对map的更改将影响自身
     *
     * @return 映射集合
     */
    Map<K, Collection<V>> asMap();
}
