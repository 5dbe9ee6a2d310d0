/*
 * Adapts a plain Function over a Jedis connection into a Jedis cluster command, so a lambda runs
 * through the cluster's slot routing.
 */
package com.huawei.medis;

import java.util.function.Function;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisClusterCommand;
import redis.clients.jedis.JedisSlotBasedConnectionHandler;

public class JedisClusterInvoker<T> {

    /**
     * Only builds the command. The function runs when the caller invokes run with a key, on the
     * connection chosen for that key's slot.
     */
    public JedisClusterCommand<T> execute(JedisSlotBasedConnectionHandler connectionHandler, int maxRedirections,
                                          Function<Jedis, T> function) {

        return new JedisClusterCommand<T>(connectionHandler, maxRedirections) {
            @Override
            public T execute(Jedis connection) {
                return function.apply(connection);
            }
        };
    }
}
