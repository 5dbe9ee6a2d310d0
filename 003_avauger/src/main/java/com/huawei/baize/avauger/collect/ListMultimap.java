package com.huawei.baize.avauger.collect;

import java.util.Collection;
import java.util.Map;

/**
 * 可以有重复键值元素，一个键可以有多个值存储的数据结构。
 * ListMultimap与Map的不同之处在于，其允许重复的&lt;key,value&gt;
 * value可以是多个，其asMap() 返回{@code Map<K, Collection<V>>}
 * @param <K> 键
 * @param <V> 值
 */
public interface ListMultimap<K,V> extends Multimap<K,V>{
    /**
     * {@inheritDoc}
     */
    @Override
    Map<K, Collection<V>> asMap();
}
