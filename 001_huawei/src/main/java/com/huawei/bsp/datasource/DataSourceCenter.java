/*
 * Keeps one shared registry of JDBC data sources and Redis clients, building each one lazily
 * through a factory and caching it by name. The constructor merges every matching config file
 * under the app root's etc/datasource directory into one Properties. It then loads the factory
 * class named there, or a default one, and initializes it. Lookups check a static concurrent map
 * first, ask the factory on a miss, and store only non-null results. Callers can also register
 * prebuilt sources. Single-node Redis connections are retried once, and the pool is rebuilt only
 * when the Redis metadata has changed since the pool was first made.
 */
package com.huawei.bsp.datasource;

import com.huawei.bsp.as.util.IOUtil;
import com.huawei.bsp.datasource.conf.ConfException;
import com.huawei.bsp.datasource.conf.DataSourceMeta;
import com.huawei.bsp.util.Json.JsonReader;
import com.huawei.bsp.datasource.conf.LoadClassHelper;
import com.huawei.bsp.datasource.conf.PropertyParser;
import com.huawei.bsp.datasource.conf.impl.DataSourceConfigImpl;
import com.huawei.bsp.datasource.conf.impl.DataSourceMetaManager;
import com.huawei.bsp.util.Json.JsonReaderImpl;
import com.huawei.bsp.datasource.impl.RedisPoolConfig;
import com.huawei.bsp.datasource.impl.ShardedDBDataSource;
import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.bsp.deploy.util.FileUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.util.DataSourceType;
import com.huawei.bsp.util.RealDataSource;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.ShardedJedisPool;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisException;

/**
 * DataSourceCenter <br/>
 *
 * 数据源中心, 负责获取各种数据源 <br/>
 *
 */
public final class DataSourceCenter {
    private static final OssLog LOGGER = OssLogFactory.getLogger(DataSourceCenter.class);

    /**
     * Read-write sources by name, filled by getDBDataSource(String) on a miss or by
     * registerDBDataSources.
     */
    private static Map<String, DataSource> dbWriteReadSource = new ConcurrentHashMap<String, DataSource>();

    /**
     * Read-only sources, kept apart from the read-write map so one name can resolve to a different
     * source in each.
     */
    private static Map<String, DataSource> dbReadSource = new ConcurrentHashMap<String, DataSource>();

    /**
     * Per-name lists of real server sources; factory lookups and clears for it run under a lock on
     * this map.
     */
    private static final Map<String, List<RealDataSource>> DB_REAL_SOURCE = new ConcurrentHashMap<String, List<RealDataSource>>();

    // 分片模式
    private static final Map<String, ShardedJedisPool> REDIS_POOL = new ConcurrentHashMap<String, ShardedJedisPool>();

    // 单点模式
    private static final Map<String, JedisPool> REDIS_SINGLE_POOL = new ConcurrentHashMap<String, JedisPool>();
    /**
     * Cluster clients keyed by the plain Redis name, with no instance suffix.
     */
    private static final Map<String, JedisCluster> REDIS_CLUSTER_POOL = new ConcurrentHashMap<String, JedisCluster>();

    /**
     * Serves as both the property naming the factory class and the group whose settings are handed
     * to that factory.
     */
    private static final String DATA_SOURCE_FACTORY_KEY = "datasource.factory";
    private static final String DEFAULT_DATA_SOURCE_FACTORY = "com.huawei.bsp.datasource.impl.DataSourceFactoryImpl";

    /**
     * Written once by getInstance; volatile so other threads see the fully built object.
     */
    private static volatile DataSourceCenter instance;

    /**
     * Stays null if initDataSource fails; every lazy lookup then skips the factory and returns
     * only cached or registered entries.
     */
    private DataSourceFactory factory;
    /**
     * Keyed like REDIS_SINGLE_POOL, by name or name:instanceId; it holds the Redis metadata seen
     * when that pool was first requested, for confUnchanged to compare against.
     */
    private static Map<String, DataSourceMeta[]> redisConfCache = new ConcurrentHashMap<String, DataSourceMeta[]>();

    private DataSourceCenter() {
        Properties pro = new Properties();
        File configPath = new File(DefaultEnvUtil.getAppRoot() + "/etc/datasource/");
        if (configPath.isDirectory()) {
            File[] files = configPath.listFiles(new FilenameFilterImpl());
            if (files != null) {
                for (File file : files) {
                    // All files load into the same Properties, so a key repeated in another file
                    // overwrites the earlier value; listFiles gives no fixed order.
                    try (InputStream inputStream = FileUtil.getFileInputStream(file);) {
                        pro.load(inputStream);
                    } catch (IOException e) {
                        // A file that cannot be read is logged and skipped, and the remaining
                        // files are still loaded.
                        LOGGER.error("load datasource cfg fail, {}", e.getMessage());
                    }
                }
            }
        }
        initDataSource(pro);
    }

    /**
     * 只接受以datasource.cfg结尾的配置文件 <br/>
     */
    private static class FilenameFilterImpl implements FilenameFilter {
        @Override
        public boolean accept(File file, String fname) {
            // Case-insensitive suffix match, so "App_DataSource.CFG" passes and
            // "datasource.cfg.bak" does not.
            return fname.toLowerCase(Locale.ENGLISH).endsWith("datasource.cfg");
        }
    }

    /**
     * 获取实例 <br/>
     *
     * <br/>
     *
     * @return
     */
    public static DataSourceCenter getInstance() {
        if (instance == null) {
            instance = new DataSourceCenter();
        }
        return instance;
    }

    /**
     * 初始化数据源 <br/>
     */
    private void initDataSource(Properties pro) {
        try {
            // With no factory key in any file, the default factory class is used.
            String factoryClazz = pro.getProperty(DATA_SOURCE_FACTORY_KEY, DEFAULT_DATA_SOURCE_FACTORY);
            DataSourceFactory dsFactory = (DataSourceFactory) LoadClassHelper.newInstance(factoryClazz);
            Properties factoryPro = new PropertyParser(pro).getPropertiesByGroup(DATA_SOURCE_FACTORY_KEY, true);
            // The factory is assigned only after initialize returns, so any of the three
            // reflection errors below leaves it null.
            dsFactory.initialize(factoryPro);
            factory = dsFactory;
        } catch (ClassNotFoundException e) {
            LOGGER.error("init datasource fail: ClassNotFoundException");
        } catch (InstantiationException e) {
            LOGGER.error("init datasource fail: InstantiationException");
        } catch (IllegalAccessException e) {
            LOGGER.error("init datasource fail: IllegalAccessException");
        }
    }

    /**
     * 获取配置中的存读数据源 <br/>
     */
    public DataSource getDBDataSource(String dataSource) {
        if (dataSource == null) {
            return null;
        }
        // Cache hit returns at once; a null factory result is not stored, so the next call asks
        // the factory again.
        DataSource ds = dbWriteReadSource.get(dataSource);
        if (ds == null) {
            if (factory != null) {
                ds = factory.getDataSource(dataSource);
                if (ds != null) {
                    dbWriteReadSource.put(dataSource, ds);
                }
            }
        }
        return ds;
    }

    /**
     * 获取配置中的数据源 <br/>
     *
     * <br/>
     *
     * @param dataSource
     *            数据源key
     * @param onlyRead
     *            是否只读数据源
     * @return
     */
    public DataSource getDBDataSource(String dataSource, boolean onlyRead) {
        // Non-read requests go to the read-write cache, so onlyRead=false never touches
        // dbReadSource.
        if (!onlyRead) {
            return getDBDataSource(dataSource);
        }
        if (null == dataSource) {
            return null;
        }
        DataSource ds = dbReadSource.get(dataSource);

        // 只读时走这里
        if (ds == null) {
            if (factory != null) {
                ds = factory.getDataSource(dataSource, DataSourceType.READ);
                if (ds != null) {
                    dbReadSource.put(dataSource, ds);
                }
            }
        }
        return ds;
    }

    /**
     * 获取配置中的存读数据源 <br/>
     */
    public List<RealDataSource> getRealServerDataSource(String dataSource) throws SQLException {

        // A null name yields an empty list. A miss with no factory yields null instead.
        List<RealDataSource> ds = new ArrayList<RealDataSource>();

        if (dataSource == null) {
            return ds;
        }

        ds = DB_REAL_SOURCE.get(dataSource);

        if (ds == null) {

            if (factory != null) {
                synchronized (DB_REAL_SOURCE) {
                    // The factory's REAL_SERVICE result must be a ShardedDBDataSource, because
                    // this cast throws ClassCastException for any other type.
                    ds = ((ShardedDBDataSource) factory.getDataSource(dataSource, DataSourceType.REAL_SERVICE))
                            .getRealDataSource();

                    if (ds != null) {
                        DB_REAL_SOURCE.put(dataSource, ds);
                    }
                }
            }
        }
        return ds;
    }

    /**
     * 销毁数据源池 <br/>
     */
    public void destroyRealServerDataSourcePool() {
        synchronized (DB_REAL_SOURCE) {
            // Only drops cached lists, under the same lock as creation, without closing them; the
            // next lookup rebuilds from the factory.
            DB_REAL_SOURCE.clear();
        }
    }

    /**
     * 获取数据源 <br/>
     *
     * <br/>
     *
     * @param redisName
     * @return
     */
    public JedisCluster getRedisCluster(String redisName) {
        // Double-checked lookup: a lock-free read first, then a re-read under the lock so two
        // threads missing together create one cluster, not two.
        JedisCluster ds = REDIS_CLUSTER_POOL.get(redisName);
        if (ds == null && factory != null) {
            synchronized (REDIS_CLUSTER_POOL) {
                ds = REDIS_CLUSTER_POOL.get(redisName);
                if (ds == null && factory != null) {
                    ds = factory.getJedisCluster(redisName);
                    if (ds != null) {
                        REDIS_CLUSTER_POOL.put(redisName, ds);
                    }
                }
            }
        }
        return ds;
    }

    /**
     * 销毁Redis <br/>
     *
     * <br/>
     *
     * @param redisName
     */
    public void destroyRedisCluster(String redisName) {
        synchronized (REDIS_CLUSTER_POOL) {
            // Removal shares the creation lock, so a cluster cannot be recreated while this one is
            // being closed.
            JedisCluster jedisCluster = REDIS_CLUSTER_POOL.remove(redisName);
            if (jedisCluster != null) {
                IOUtil.closeIgnoringException(jedisCluster);
            }
        }
    }

    /**
     * 获取数据源 <br/>
     *
     * <br/>
     *
     * @param redisName
     * @return
     */
    public ShardedJedisPool getRedisPool(String redisName) {
        // Same double-checked pattern as getRedisCluster, for sharded pools.
        ShardedJedisPool ds = REDIS_POOL.get(redisName);
        if (ds == null && factory != null) {
            synchronized (REDIS_POOL) {
                ds = REDIS_POOL.get(redisName);
                if (ds == null && factory != null) {
                    ds = factory.getRedisPool(redisName);
                    if (ds != null) {
                        REDIS_POOL.put(redisName, ds);
                    }
                }
            }
        }
        return ds;
    }

    public void destroyRedisPool(String redisName) {
        synchronized (REDIS_POOL) {
            // Destroys unconditionally, unlike the private single-pool overload, which first
            // checks whether the configuration changed.
            ShardedJedisPool ds = REDIS_POOL.remove(redisName);
            if (ds != null) {
                ds.destroy();
            }
        }
    }

    /**
     * 获取数据源 <br/>
     */
    private JedisPool getRedisDataSource(String redisName, String instanceId) {
        // For example, "cache" with instance "1" gives key "cache:1"; a null instance gives plain
        // "cache".
        String dsKey = getRedisDsKey(redisName, instanceId);

        JedisPool pool = REDIS_SINGLE_POOL.get(dsKey);
        if (pool == null && factory != null) {
            synchronized (REDIS_SINGLE_POOL) {
                // 第一次获取时，把配置放入缓存中，用于redis重连的时候，判断是否是应用变更
                if (null == redisConfCache.get(dsKey) && null != getDataSourceMeta(redisName)) {
                    redisConfCache.put(dsKey, getDataSourceMeta(redisName));
                }
                // Re-read under the lock so only one thread asks the factory for a missing pool.
                pool = REDIS_SINGLE_POOL.get(dsKey);
                // 同步中进行第二次获取，是为了避免多线程重复获取连接池
                if (pool == null && factory != null) {
                    pool = factory.getRedisPool(redisName, instanceId);
                    if (pool != null) {
                        REDIS_SINGLE_POOL.put(dsKey, pool);
                    }
                }
            }

        }
        return pool;
    }

    /**
     * 获取Redis连接，失败时销毁连接池并重试一次
     */
    public Jedis getRedis(String redisName, String instanceId) {

        Jedis result = null;
        // At most two attempts. A null pool also uses up an attempt, so result stays null when
        // both attempts fail.
        int count = 2;
        JedisPool pool = null;
        while (count > 0) {
            count--;
            try {
                pool = getRedisDataSource(redisName, instanceId);
                if (pool == null) {
                    continue;
                }
                result = pool.getResource();
            } catch (JedisConnectionException e) {
                LOGGER.error("Get jedis resource fail and retry.The redisName is {}.", redisName);
                if (pool != null) {
                    LOGGER.error("pool Active={}, NumIdle={} ,NumWaiters={}", pool.getNumActive(), pool.getNumIdle(),
                            pool.getNumWaiters());
                }
                // The pool is destroyed only if the Redis metadata changed. Otherwise the second
                // attempt reuses the same pool.
                destroyRedisPool(redisName, instanceId);
                continue;
            } catch (JedisException e) {
                LOGGER.error("Jedispool has exhausted! and retry..The redisName is {}.", redisName);
                if (pool != null) {
                    LOGGER.error("pool Active={}, NumIdle={} ,NumWaiters={}", pool.getNumActive(), pool.getNumIdle(),
                            pool.getNumWaiters());
                }
                // Same handling as a connection error. JedisConnectionException is caught first
                // because it is a subclass of JedisException.
                destroyRedisPool(redisName, instanceId);
                continue;
            }
            // Leaves the loop on the first resource obtained.
            break;
        }
        return result;
    }

    private String getRedisDsKey(String redis, String instanceId) {
        return (instanceId == null) ? redis : redis + ":" + instanceId;
    }

    /**
     * 关闭 <br/>
     *
     * <br/>
     *
     * @param redisName
     * @param instanceId
     * @param jedis
     */
    public void closeRedis(String redisName, String instanceId, Jedis jedis) {
        if (jedis == null) {
            return;
        }

        String dsKey = getRedisDsKey(redisName, instanceId);
        // If the pool is still cached, close returns the connection to it. If the pool was
        // removed, disconnect only drops the socket.
        JedisPool ds = REDIS_SINGLE_POOL.get(dsKey);
        if (ds != null) {
            jedis.close();
        } else {
            jedis.disconnect();
        }
    }

    private void destroyRedisPool(String redisName, String instanceId) {
        synchronized (REDIS_SINGLE_POOL) {
            // Held across the check and removal so no thread builds a pool for this key in
            // between.
            String dsKey = getRedisDsKey(redisName, instanceId);
            if (!confUnchanged(redisName, dsKey)) {
                JedisPool ds = REDIS_SINGLE_POOL.remove(dsKey);
                if (ds != null) {
                    ds.destroy();
                }
            }
        }
    }

    /**
     * Static synchronized locks on the class object, a lock separate from the REDIS_SINGLE_POOL
     * monitor that destroyRedisPool holds when calling it.
     */
    private static synchronized boolean confUnchanged(String redis, String dsKey) {
        DataSourceMeta[] oldRedisConf = redisConfCache.get(dsKey);
        DataSourceMeta[] curRedisConf = getDataSourceMeta(redis);
        boolean allSame = true;
        // The comparison ignores order: same length, and every current entry equals some old
        // entry. Old [A,B] vs current [B,A] is the same; current [A,C] is changed; current [A,A]
        // counts as the same; null on either side counts as changed.
        if (null != curRedisConf && null != oldRedisConf && curRedisConf.length == oldRedisConf.length) {
            for (DataSourceMeta ds : curRedisConf) {
                boolean isExist = false;
                for (DataSourceMeta old : oldRedisConf) {
                    if (old.equals(ds)) {
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    allSame = false;
                    break;
                }
            }
        } else {
            allSame = false;
        }
        if (!allSame) {
            LOGGER.warn("App version has changed, destroy and try again! The redisName is {}", redis);
            // Passes the current metadata, even if null, to RedisPoolConfig before the caller
            // destroys the pool.
            RedisPoolConfig.setRedisConf(redis, curRedisConf);
            // Refreshes the snapshot so the next comparison uses the new metadata. A null result
            // leaves the old snapshot in place.
            if (null != dsKey && null != curRedisConf) {
                redisConfCache.put(dsKey, curRedisConf);
            } else {
                LOGGER.error("curRedisConf redis is {}", redis);
            }

        }
        return allSame;
    }

    private static DataSourceMeta[] getDataSourceMeta(String redis) {
        // The secret store wins when it has a non-empty entry; otherwise the app-version JSON
        // "redis" node is read.
        DataSourceMeta[] redisConf = DataSourceMetaManager.getDataSourceMetaFromSecret("redis", redis);
        if (redisConf != null && redisConf.length != 0) {
            return redisConf;
        }
        JsonReader reader = new JsonReaderImpl();
        try {
            redisConf = reader.readValue(DataSourceConfigImpl.getJsonNodeForAppversion("redis"), redis,
                    DataSourceMeta[].class);
        } catch (ConfException e) {
            LOGGER.error("get redis conf error! redis name is {}!", redis);
            // Rethrown wrapped. Inside getRedis it escapes the Jedis catch blocks and ends the
            // retry loop.
            throw new ConfException(e);
        }

        return redisConf;
    }

    public void registerDBDataSources(Map<String, DataSource> dataSources) {
        if (dataSources == null || dataSources.isEmpty()) {
            LOGGER.error("dataSources is null or empty");
            return;
        }
        // Registered sources overwrite cached entries with the same name; a null or empty map is
        // logged and ignored.
        dbWriteReadSource.putAll(dataSources);
    }

    public void registerReadDBDataSources(Map<String, DataSource> dataSources) {
        if (dataSources == null || dataSources.isEmpty()) {
            LOGGER.error("dataSources is null or empty");
            return;
        }
        // Same rules as registerDBDataSources, applied to the read-only map.
        dbReadSource.putAll(dataSources);
    }

    public void registerRealServiceDBDataSources(Map<String, List<RealDataSource>> dataSources) {
        if (dataSources == null || dataSources.isEmpty()) {
            LOGGER.error("dataSources is null or empty");
            return;
        }
        // No lock is taken here, unlike the factory path in getRealServerDataSource.
        DB_REAL_SOURCE.putAll(dataSources);
    }

    public void registerRedisPool(Map<String, ShardedJedisPool> redises) {
        if (redises == null || redises.isEmpty()) {
            LOGGER.error("redises is null or empty");
            return;
        }
        // Locked so registration cannot interleave with the double-checked creation in
        // getRedisPool.
        synchronized (REDIS_POOL) {
            REDIS_POOL.putAll(redises);
        }
    }
}
