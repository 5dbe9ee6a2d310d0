/*
 * Contract for a pluggable factory that is configured once through initialize and then hands out
 * JDBC data sources by name and type, and Jedis cluster, sharded-pool or single-instance clients
 * by Redis source name.
 */
package com.huawei.bsp.datasource;

import com.huawei.bsp.util.DataSourceType;

import java.util.Properties;

import javax.sql.DataSource;

import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.ShardedJedisPool;

/**
 * DataSourceFactory <br/>
 *
 * 数据源工厂, 由DataSourceCenter按配置项datasource.factory加载 <br/>
 */
public interface DataSourceFactory {
    /**
     * 初始化, 参数为datasource.factory.*配置项(已去掉前缀)
     */
    void initialize(Properties properties);

    DataSource getDataSource(String name);

    DataSource getDataSource(String name, DataSourceType type);

    JedisCluster getJedisCluster(String redisName);

    ShardedJedisPool getRedisPool(String redisName);

    JedisPool getRedisPool(String redisName, String instanceId);
}
