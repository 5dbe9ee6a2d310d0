package com.huawei.bsp.roa;

/**
 * 
 * <p>
 * 该接口定义缓存策略
 * </p>
 *
 */
public interface CacheStrategy {
    /**
     * Returns the identity string that names this cache strategy.
     */
    String getIdentity();
}
