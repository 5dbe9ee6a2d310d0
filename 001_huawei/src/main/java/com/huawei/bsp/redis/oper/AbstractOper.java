/*
 * Base for typed Redis accessors: each instance gets the RedisProxy object for one Redis source
 * and places its keys under a store domain.
 */
package com.huawei.bsp.redis.oper;

import com.huawei.bsp.redis.JedisCommandsEx;
import com.huawei.bsp.redis.RedisProxy;
import com.huawei.bsp.redis.serializer.BeanSerializer;

/**
 * AbstractOper <br/>
 *
 * 按存储域访问Redis：key加域前缀，值序列化后存储 <br/>
 */
public abstract class AbstractOper<T> {
    private static final BeanSerializer SERIALIZER = new BeanSerializer();

    /**
     * redis命令代理
     */
    protected JedisCommandsEx redis;

    /**
     * 存储域
     */
    private String storeDomain;

    /**
     * @param storeDomain 存储域，作为key的前缀
     * @param redisDb redis数据源名称
     */
    protected AbstractOper(String storeDomain, String redisDb) {
        this.storeDomain = storeDomain;
        this.redis = RedisProxy.newInstance(redisDb);
    }

    /**
     * 由存储域和key构造真正的store key
     */
    protected String getStoreKey(String key) {
        // For domain session and key 42, the stored key is session:42.
        return storeDomain + ":" + key;
    }

    /**
     * 依据类型获取序列化器
     */
    protected BeanSerializer getSerializer(Class<?> type) {
        // The type is ignored, and every subclass shares one JSON serializer.
        return SERIALIZER;
    }
}
