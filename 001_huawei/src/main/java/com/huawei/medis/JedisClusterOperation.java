package com.huawei.medis;

import java.util.function.Function;

import redis.clients.jedis.Jedis;

/**
 * One command run on the connection of the node that owns its slot.
 */
public abstract class JedisClusterOperation<T> implements Function<Jedis, T> {

    public abstract T execute(Jedis connection);

    @Override
    public T apply(Jedis connection) {
        return execute(connection);
    }
}
