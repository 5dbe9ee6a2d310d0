/*
 * Holds the settings needed to reach a Redis cluster and builds from them, on demand, the one
 * ClusterBatch callers use to queue commands. Each constructor keeps the node set, the pool
 * configuration, the password and a single timeout. The forms that take several timeouts keep
 * soTimeout as that one timeout. getPipeline creates the ClusterBatch on its first call and
 * returns that same object afterwards, so all callers of one JedisClusterBatch share a single
 * batch.
 */
package com.huawei.medis;

import java.util.Set;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;

public class JedisClusterBatch {


    /**
     * Null until the first getPipeline call, then the cached batch that every later call returns.
     */
    private ClusterBatch pipelineProcess;
    private Set<HostAndPort> jedisClusterNode;
    /**
     * The one timeout handed to ClusterBatch: the plain timeout argument, or soTimeout in the
     * other constructors.
     */
    private int timeout;
    private GenericObjectPoolConfig<Jedis> poolConfig;
    private String password;

    public JedisClusterBatch(Set<HostAndPort> jedisClusterNode, int timeout, final GenericObjectPoolConfig<Jedis> poolConfig, String password) {
        this.jedisClusterNode = jedisClusterNode;
        this.timeout = timeout;
        this.poolConfig = poolConfig;
        this.password = password;

    }

    public JedisClusterBatch(Set<HostAndPort> jedisClusterNode, int connectionTimeout, int soTimeout, int maxAttempts, final GenericObjectPoolConfig<Jedis> poolConfig, String password) {
        this.jedisClusterNode = jedisClusterNode;
        this.timeout = soTimeout;
        this.poolConfig = poolConfig;
        this.password = password;
    }

    public JedisClusterBatch(Set<HostAndPort> jedisClusterNode, int connectionTimeout, int soTimeout, int maxAttempts, String password, final GenericObjectPoolConfig<Jedis> poolConfig) {
        this.jedisClusterNode = jedisClusterNode;
        this.timeout = soTimeout;
        this.poolConfig = poolConfig;
        this.password = password;
    }

    public JedisClusterBatch(Set<HostAndPort> jedisClusterNode, int connectionTimeout, int soTimeout, int maxAttempts, String password, final String clientName, final GenericObjectPoolConfig<Jedis> poolConfig) {
        this.jedisClusterNode = jedisClusterNode;
        this.timeout = soTimeout;
        this.poolConfig = poolConfig;
        this.password = password;
    }

    public JedisClusterBatch(Set<HostAndPort> jedisClusterNode, int connectionTimeout, int soTimeout, int maxAttempts, String user, String password, final String clientName, final GenericObjectPoolConfig<Jedis> poolConfig) {
        this.jedisClusterNode = jedisClusterNode;
        this.timeout = soTimeout;
        this.poolConfig = poolConfig;
        this.password = password;
    }

    public JedisClusterBatch(Set<HostAndPort> jedisClusterNode, int connectionTimeout, int soTimeout, int infiniteSoTimeout, int maxAttempts,
                             String user, String password, final String clientName, final GenericObjectPoolConfig<Jedis> poolConfig) {
        this.jedisClusterNode = jedisClusterNode;
        this.timeout = soTimeout;
        this.poolConfig = poolConfig;
        this.password = password;

    }

    public JedisClusterBatch(Set<HostAndPort> jedisClusterNode, int connectionTimeout, int soTimeout, int maxAttempts,
                             final String user, final String password, final String clientName, final GenericObjectPoolConfig<Jedis> poolConfig, boolean ssl) {
        this.jedisClusterNode = jedisClusterNode;
        this.timeout = soTimeout;
        this.poolConfig = poolConfig;
        this.password = password;
    }

    /**
     * The ClusterBatch receives the node set, pool config, timeout and password as they stand at
     * this first call. Later calls neither rebuild it nor pass new values.
     */
    public ClusterBatch getPipeline() {
        if (pipelineProcess == null) {
            pipelineProcess = new ClusterBatch(jedisClusterNode, poolConfig, timeout, password);
        }
        return pipelineProcess;
    }

}
