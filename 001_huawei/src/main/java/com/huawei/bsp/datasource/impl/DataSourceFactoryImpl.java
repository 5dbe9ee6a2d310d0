/*
 * Builds JDBC and Redis clients from appversion metadata. initialize splits the flat settings into
 * db settings, which are stored process-wide in DbPoolConfig, and redis settings, which are kept
 * on this instance. Each database getter returns a new ShardedDBDataSource. Each Redis getter
 * resolves metadata through the RedisPoolConfig cache, loading the file on a miss, and builds a
 * new client with its own pool config. Without initialize, the defaults apply.
 */
package com.huawei.bsp.datasource.impl;

import com.huawei.bsp.datasource.DataSourceFactory;
import com.huawei.bsp.datasource.conf.DataSourceMeta;
import com.huawei.bsp.datasource.conf.PropertyParser;
import com.huawei.bsp.datasource.conf.impl.DataSourceConfigImpl;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.util.DataSourceType;
import com.huawei.bsp.util.Json.JsonReaderImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.Protocol;
import redis.clients.jedis.ShardedJedisPool;

/**
 * 默认数据源工厂: 数据库为DBCP2分库连接池, Redis为Jedis连接池, 配置取自appversion
 * <p>
 * 配置项(datasource.factory.*, 已去掉前缀): db.*为BasicDataSource属性, redis.*为GenericObjectPoolConfig属性,
 * redis.timeout、redis.maxAttempts为Redis超时(毫秒)与集群重试次数
 */
public class DataSourceFactoryImpl implements DataSourceFactory {
    private static final OssLog LOGGER = OssLogFactory.getLogger(DataSourceFactoryImpl.class);

    private static final String REDIS_TYPE = "redis";

    private Properties redisPoolPro = new Properties();

    private int redisTimeout = Protocol.DEFAULT_TIMEOUT;

    private int maxAttempts = 5;

    @Override
    public void initialize(Properties properties) {
        PropertyParser parser = new PropertyParser(properties);
        // This is static shared state, so it changes the pool settings for every later database
        // source in the process, not only for this factory.
        DbPoolConfig.setPoolProperties(parser.getPropertiesByGroup("db", true));
        redisPoolPro = parser.getPropertiesByGroup(REDIS_TYPE, true);
        // A non-numeric value throws NumberFormatException; for example, redis.timeout=3000
        // arrives here as timeout=3000 and sets both the connect and the read timeout to 3000 ms.
        redisTimeout = Integer.parseInt(redisPoolPro.getProperty("timeout", String.valueOf(redisTimeout)));
        maxAttempts = Integer.parseInt(redisPoolPro.getProperty("maxAttempts", String.valueOf(maxAttempts)));
    }

    @Override
    public DataSource getDataSource(String name) {
        return new ShardedDBDataSource(new DataSourceConfigImpl(), name);
    }

    @Override
    public DataSource getDataSource(String name, DataSourceType type) {
        return new ShardedDBDataSource(new DataSourceConfigImpl(), name, type);
    }

    @Override
    public JedisCluster getJedisCluster(String redisName) {
        DataSourceMeta[] metas = getRedisMetas(redisName);
        if (metas == null || metas.length == 0) {
            return null;
        }
        Set<HostAndPort> nodes = new HashSet<HostAndPort>();
        for (DataSourceMeta meta : metas) {
            nodes.add(new HostAndPort(meta.getServerName(), meta.getPort()));
        }
        // The password of the first metadata entry is used for all nodes, and the same timeout
        // serves as both connection and socket timeout.
        return new JedisCluster(nodes, redisTimeout, redisTimeout, maxAttempts, getRedisPassword(metas[0]),
                newPoolConfig());
    }

    @Override
    public ShardedJedisPool getRedisPool(String redisName) {
        DataSourceMeta[] metas = getRedisMetas(redisName);
        if (metas == null || metas.length == 0) {
            return null;
        }
        List<JedisShardInfo> shards = new ArrayList<JedisShardInfo>();
        for (DataSourceMeta meta : metas) {
            JedisShardInfo shard = meta.getJedisShardInfo();
            // Each shard gets the configured timeout for both connecting and socket reads.
            shard.setConnectionTimeout(redisTimeout);
            shard.setSoTimeout(redisTimeout);
            shards.add(shard);
        }
        return new ShardedJedisPool(newPoolConfig(), shards);
    }

    @Override
    public JedisPool getRedisPool(String redisName, String instanceId) {
        DataSourceMeta[] metas = getRedisMetas(redisName);
        // Only null returns early; an empty array skips the loop, then logs and returns null. A
        // null instanceId selects the first entry.
        if (metas == null) {
            return null;
        }
        for (DataSourceMeta meta : metas) {
            if (instanceId == null || instanceId.equals(meta.getDbName())) {
                return new JedisPool(newPoolConfig(), meta.getServerName(), meta.getPort(), redisTimeout,
                        getRedisPassword(meta));
            }
        }
        LOGGER.error("no redis instance {} in {}", instanceId, redisName);
        return null;
    }

    private String getRedisPassword(DataSourceMeta meta) {
        // An absent or empty plain password yields null, which Jedis treats as no authentication;
        // otherwise the meta's Redis password is passed.
        return (meta.getPasswd() == null || meta.getPasswd().isEmpty()) ? null : meta.getReidsPasswd();
    }

    private <T> GenericObjectPoolConfig<T> newPoolConfig() {
        GenericObjectPoolConfig<T> config = new GenericObjectPoolConfig<T>();
        // The method works on a copy, so removing the factory-only keys does not alter
        // redisPoolPro, and every client gets its own config object.
        Properties pro = new Properties();
        pro.putAll(redisPoolPro);
        pro.remove("timeout");
        pro.remove("maxAttempts");
        PropertyParser.setBeanProperty(config, pro);
        return config;
    }

    private DataSourceMeta[] getRedisMetas(String redisName) {
        DataSourceMeta[] metas = RedisPoolConfig.getRedisConf(redisName);
        // A null read is not cached, so the next call reads the file again; cached entries are
        // never refreshed here.
        if (metas == null) {
            metas = new JsonReaderImpl().readValue(DataSourceConfigImpl.getJsonNodeForAppversion(REDIS_TYPE),
                    redisName, DataSourceMeta[].class);
            RedisPoolConfig.setRedisConf(redisName, metas);
        }
        return metas;
    }
}
