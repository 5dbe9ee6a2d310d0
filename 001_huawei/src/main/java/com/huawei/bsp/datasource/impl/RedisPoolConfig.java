/*
 * Process-wide, thread-safe cache of Redis metadata arrays by source name; entries are only ever
 * added or replaced.
 */
package com.huawei.bsp.datasource.impl;

import com.huawei.bsp.datasource.conf.DataSourceMeta;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 各redis数据源当前使用的配置
 */
public final class RedisPoolConfig {
    private static final Map<String, DataSourceMeta[]> REDIS_CONF = new ConcurrentHashMap<String, DataSourceMeta[]>();

    private RedisPoolConfig() {
    }

    public static DataSourceMeta[] getRedisConf(String redisName) {
        return REDIS_CONF.get(redisName);
    }

    public static void setRedisConf(String redisName, DataSourceMeta[] metas) {
        // ConcurrentHashMap rejects null keys and values, so null pairs are ignored instead of
        // throwing.
        if (redisName != null && metas != null) {
            REDIS_CONF.put(redisName, metas);
        }
    }
}
