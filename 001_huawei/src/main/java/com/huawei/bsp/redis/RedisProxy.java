/*
 * Implements a JDK dynamic proxy over JedisCommandsEx. Each call is sent either to a JedisCluster
 * or to a pooled ShardedJedis, depending on whether any configured entry has a container mode
 * containing "cluster". newInstance builds the handler, and the constructor loads the
 * configuration and registers it with RedisPoolConfig. invoke opens a tracing span, runs the call
 * on one of the two paths, and each path closes the span in a finally block. When a connection
 * fails, destroyRedisPool compares the current configuration with the static per-name cache (all
 * instances share it) and destroys the pool and cluster only when they differ.
 */
package com.huawei.bsp.redis;

import com.huawei.bsp.datasource.DataSourceCenter;
import com.huawei.bsp.datasource.conf.ConfException;
import com.huawei.bsp.datasource.conf.DataSourceMeta;
import com.huawei.bsp.util.Json.JsonReader;
import com.huawei.bsp.datasource.conf.impl.DataSourceConfigImpl;
import com.huawei.bsp.datasource.conf.impl.DataSourceMetaManager;
import com.huawei.bsp.util.Json.JsonReaderImpl;
import com.huawei.bsp.datasource.impl.RedisPoolConfig;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.talc.api.AppPoint;
import com.huawei.talc.api.Tracker;
import com.huawei.talc.api.TrackerContext;
import com.huawei.talc.api.TrackerFactory;
import com.huawei.talc.api.TrackerManager;
import com.huawei.talc.bean.WoodpeckerAdd;
import com.huawei.talc.config.TalcConfigure;
import com.huawei.talc.constant.MiddlewareType;
import com.huawei.talc.save.IDFactory;
import com.huawei.talc.woodpecker.model.Context;
import com.huawei.talc.woodpecker.model.ExtInfo;
import com.huawei.talc.woodpecker.model.OpsStatus;
import com.huawei.talc.woodpecker.talc.WoodpeckerTrackerFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisDataException;
import redis.clients.jedis.exceptions.JedisException;
import redis.clients.jedis.util.Pool;

public final class RedisProxy implements InvocationHandler {

    /**
     * LOGGER
     */
    private static final OssLog LOGGER = OssLogFactory.getLogger(RedisProxy.class);

    /**
     * last known redis configuration per redis name
     */
    private static Map<String, DataSourceMeta[]> redisConfCache = new ConcurrentHashMap<String, DataSourceMeta[]>();

    /**
     * redis data source name
     */
    private String redis;

    /**
     * whether redis is in cluster mode
     */
    private boolean isCluster = false;

    /**
     * Constructor
     */
    private RedisProxy(String redis) {
        this.redis = redis;

        // Lookup tries the secret-based source first and falls back to the JSON app-version
        // configuration.
        DataSourceMeta[] redisConf = getDataSourceMeta(redis);
        // With no usable configuration the constructor stops here, so isCluster stays false
        // (sharded path) and nothing is registered with RedisPoolConfig.
        if(redisConf == null || redisConf.length <= 0 || redisConf[0] == null) {
            return;
        }

        for(DataSourceMeta meta : redisConf) {
            // A single matching entry switches the whole name to cluster mode, e.g. a container
            // mode of "redis-cluster" matches because contains is used, not equals.
            if(meta.getContainerMode() != null && meta.getContainerMode().contains("cluster")) {
                this.isCluster = true;
                break;
            }
        }

        // The constructor does not fill redisConfCache; only confUnchanged does. So the first
        // confUnchanged call for a name finds no cached entry and reports the configuration as
        // changed.
        RedisPoolConfig.setRedisConf(redis, redisConf);
    }

    private static DataSourceMeta[] getDataSourceMeta(String redis){
        DataSourceMeta[] redisConf = DataSourceMetaManager.getDataSourceMetaFromSecret("redis", redis);
        // An empty array from the secret source counts as missing, the same as null, and falls
        // through to the JSON lookup.
        if(redisConf != null && redisConf.length != 0) {
            return redisConf;
        }
        JsonReader reader = new JsonReaderImpl();
        try {
            redisConf = reader.readValue(DataSourceConfigImpl.getJsonNodeForAppversion("redis"), redis, DataSourceMeta[].class);
        } catch (ConfException e) {
            LOGGER.error("get redis conf error! redis name is {}!", redis);
            // The lookup error is logged with the redis name and rethrown wrapped, so construction
            // fails rather than continuing without configuration.
            throw new ConfException(e);
        }
        return redisConf;
    }

    /**
     * create a new JedisCommandsEx proxy for the given redis name
     */
    public static JedisCommandsEx newInstance(String redis) {
        // The proxy implements only JedisCommandsEx, so every interface call is routed through
        // invoke on this handler.
        return (JedisCommandsEx) Proxy.newProxyInstance(JedisCommandsEx.class.getClassLoader(),
                new Class[] {JedisCommandsEx.class},
                new RedisProxy(redis));
    }

    /**
     * @see InvocationHandler#invoke(Object, Method, Object[])
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        // begin trace
        TrackerManager manager = TrackerFactory.getTrackerManager();
        // A tracker is created on every call, but begin runs only when the condition below holds.
        // traceEnd checks the same condition before calling end.
        Tracker tracker = manager.createTracker(true);
        // begin trace to talc
        try {
            TrackerContext context = new TrackerContext();
            if((TalcConfigure.getInstance().isTalcRedisEnable() || TalcConfigure.getInstance().isTalcDBEnable()
                    || WoodpeckerTrackerFactory.enableRedisTracker()) && traceEnable(manager)) {
                AppPoint apppoint = new AppPoint();

                String processName = redis;
                String appName = "Redis";
                String protocol = "redis";
                String param = "";
                String url = method.getName();
                String tmethod = method.getName();

                apppoint.setAppName(appName);
                apppoint.setProcessName(processName);

                // Only the first configured entry's server name and port are recorded on the trace
                // point.
                DataSourceMeta[] redisConf = RedisPoolConfig.getRedisConf(this.redis);
                if (redisConf != null && redisConf.length > 0 && redisConf[0] != null) {
                    apppoint.setMessageIP(redisConf[0].getServerName());
                    apppoint.setMessagePort(redisConf[0].getPort());
                }
                tracker.begin(context, apppoint, protocol, tmethod, url, param, MiddlewareType.REDIS);
            }
        } catch(Throwable e) {
            // Tracing failures are logged and swallowed so the Redis call still runs.
            LOGGER.error("redis trace begin exception: {}", e.getMessage());
        }
        Object result;
        if (this.isCluster) {
            result = excuteClusterJedis(method, args, manager, tracker);
        } else {
            result = excuteSharedJedis(method, args, manager, tracker);
        }
        return result;
    }

    /**
     * excute method on JedisCluster
     * @param method the excuted method
     * @param args method args
     * @param manager tracker's manager
     * @param tracker tracker
     * @return method's result
     */
    private Object excuteClusterJedis(Method method, Object[] args, TrackerManager manager, Tracker tracker) {
        // The success flag drives the trace status in the finally block; it stays false whenever
        // an exception leaves this method.
        JedisCluster jedis = null;
        boolean success = false;
        Object result = null;
        try {
            // This allows at most two attempts. A first failure destroys the pool (if the
            // configuration changed) and loops; a second failure rethrows, and the outer catch
            // wraps it in RedisAccessException.
            int count = 2;
            while(count > 0) {
                count--;
                try{
                    jedis = obtainClusterJedis();
                    // For del, existence is checked first so that deleting an absent key is traced
                    // as success. For a present key, success requires a positive count, e.g.
                    // exists true but del returning 0 is traced as ERROR, yet 0 is still returned.
                    if("del".equals(method.getName())) {
                        boolean exist = jedis.exists((String)args[0]);
                        Long delResult = jedis.del((String)args[0]);
                        if(!exist) {
                            success = true;
                            return delResult;
                        }
                        success = delResult > 0;
                        return delResult;
                    }
                    // JedisCluster does not implement JedisCommands: look the method up on its own class
                    result = JedisCluster.class.getMethod(method.getName(), method.getParameterTypes())
                            .invoke(jedis, args);
                    success = true;
                    return result;
                } catch (JedisConnectionException | JedisDataException e) {
                    LOGGER.error("Get jedis cluster fail and retry.The redisName is {}.{}", this.redis, e.getMessage());
                    destroyRedisPool();
                    if (count == 0) {
                        throw e;
                    }
                }
            }
            return result;
        } catch (InvocationTargetException e) {
            // Exceptions raised by the target method are wrapped. A NoSuchMethodException from the
            // lookup falls to the generic catch below.
            throw new RedisAccessException(e);
        } catch (Exception e) {
            throw new RedisAccessException("Unexpected proxy invocation exception: " + e.getMessage(), e);
        } finally {
            // Runs after every return and throw, so each call ends its trace exactly once on this
            // path.
            traceEnd(manager, tracker, success);
        }
    }

    /**
     * excute method on ShardedJedis
     * @param method the excuted method
     * @param args method args
     * @param manager tracker's manager
     * @param tracker tracker
     * @return method's result
     */
    private Object excuteSharedJedis(Method method, Object[] args, TrackerManager manager, Tracker tracker) {
        // There is no retry loop at this level; the two acquisition attempts happen inside
        // obtainJedis.
        ShardedJedis jedis = null;
        boolean success = false;
        Object result = null;
        try {
            // client通过jedis获取方法进行redis服务器访问
            jedis = obtainJedis();

            // The same del rule as the cluster path: an absent key is a success, and a present key
            // succeeds only if the count is positive.
            if ("del".equals(method.getName())) {
                boolean exist = jedis.exists((String)args[0]);
                Long delResult = jedis.del((String)args[0]);
                if (!exist) {
                    success = true;
                } else {
                    success = delResult > 0;
                }
                return delResult;
            }

            // Unlike the cluster path, the interface Method object is invoked directly on the
            // sharded client.
            result = method.invoke(jedis, args);

            //用于trace
            success = true;
        } catch (InvocationTargetException e) {
            throw new RedisAccessException(e);
        } catch (Exception e) {
            throw new RedisAccessException("Unexpected proxy invocation exception: " + e.getMessage(), e);
        } finally {
            // jedis is null only when obtainJedis threw; otherwise the resource is closed back to
            // its pool on every path, including the del return.
            if (jedis != null) {
                returnJedis(jedis);
            }
            traceEnd(manager, tracker, success);
        }
        return result;
    }

    private boolean traceEnable(TrackerManager manager) {
        // TALC tracing needs an enabled manager and a current tracker. Woodpecker tracing needs
        // enabling plus either a current tracker or a non-empty reference ID.
        boolean talcEnable = (manager.enableTracker() && manager.getCurrentTracker() != null);
        boolean woodpeckerEnable = (WoodpeckerTrackerFactory.enableTracker()
                && (null != WoodpeckerTrackerFactory.getCurrentTracker()
                || StringUtils.isNotEmpty(Context.getReferenceID()))
                );

        return talcEnable || woodpeckerEnable;
    }

    //talc 和 woodpecker 埋点逻辑抽取
    private void traceEnd(TrackerManager manager, Tracker tracker, boolean result) {
        try {
            // End trace to talc
            if((TalcConfigure.getInstance().isTalcRedisEnable() || TalcConfigure.getInstance().isTalcDBEnable()
                    || WoodpeckerTrackerFactory.enableRedisTracker()) && this.traceEnable(manager)) {
                // The boolean from the execute path becomes the status code stored in the span's
                // extra info.
                OpsStatus opsStatus = result ? OpsStatus.SUCCESS : OpsStatus.ERROR;
                // Each end call generates a fresh span ID.
                tracker.end(result, 0, WoodpeckerAdd.builder().spanId(String.valueOf(IDFactory.generateSpanID()))
                        .middlewareType(MiddlewareType.REDIS)
                        .extInfo(ExtInfo.builder().opsStatus(String.valueOf(opsStatus.getCode())).build())
                        .build());
            }
        } catch (Throwable e) {
            LOGGER.error("redis trace end exception: {}", e.getMessage());
        }
    }

    /**
     * ShardedJedis return
     */
    private void returnJedis(ShardedJedis jedis) {
        jedis.close();
    }

    /**
     * get JedisCluster
     */
    private JedisCluster obtainClusterJedis() {
        JedisCluster result = DataSourceCenter.getInstance().getRedisCluster(this.redis);
        if (result == null) {
            throw new RedisAccessException("Can not get a jedis cluster.");
        }
        return result;
    }

    /**
     * get SharedJedis
     */
    private ShardedJedis obtainJedis() {
        ShardedJedis result = null;

        // This allows two acquisition attempts. A null pool skips straight to the next attempt
        // without destroying anything, so two null pools end in the exception below with an active
        // count of 0.
        int count = 2;
        int poolSize = 0;
        Pool<ShardedJedis> pool = null;
        while(count > 0) {
            count--;
            try{
                pool = DataSourceCenter.getInstance().getRedisPool(this.redis);
                //无法获取资源时返回的就是null
                if(pool == null) {
                    continue;
                }
                // The active count is read before borrowing and is used only in the failure
                // message.
                poolSize = pool.getNumActive();
                result = pool.getResource();
                break;

            } catch (JedisConnectionException e) {
                LOGGER.error("Get jedis resource fail and retry.The redisName is {}.",this.redis);
                if (pool != null) {
                    LOGGER.error("pool Active={}, NumIdle={} ,NumWaiters={}", pool.getNumActive(), pool.getNumIdle(), pool.getNumWaiters());
                }
                destroyRedisPool();
            } catch (JedisException e) {
                LOGGER.error("Jedispool has exhausted! and retry.The redisName is {}", this.redis);

                if (pool != null) {
                    LOGGER.error("pool Active={}, NumIdle={} ,NumWaiters={}", pool.getNumActive(), pool.getNumIdle(), pool.getNumWaiters());
                }
                destroyRedisPool();
            }
        }

        // Reached when both attempts failed or found no pool. The message carries the last active
        // count seen, e.g. 0 if no pool was ever obtained.
        if (result == null) {
            throw new RedisAccessException(
                    String.format(Locale.ENGLISH, "Can not get a jedis resource from pool. The redisName is %s, active num is %d",
                            this.redis, poolSize));
        }

        return result;
    }

    /**
     * destroy the redis pool and cluster when the redis configuration has changed
     */
    private void destroyRedisPool() {
        // If the configuration is unchanged, nothing is destroyed and the retry reuses the same
        // pool or cluster.
        if (!confUnchanged(this.redis)) {
            LOGGER.warn("App version changed, destroy and try again!");
            // Both pool and cluster are destroyed regardless of mode, so whichever one the next
            // call needs is rebuilt.
            DataSourceCenter.getInstance().destroyRedisPool(redis);
            DataSourceCenter.getInstance().destroyRedisCluster(redis);
        }
    }

    // returns true when the current configuration equals the cached one
    private static synchronized boolean confUnchanged(String redis) {
        // synchronized and static, so comparison and cache update are serialized across all
        // proxies and names.
        DataSourceMeta[] oldRedisConf = redisConfCache.get(redis);
        DataSourceMeta[] curRedisConf = getDataSourceMeta(redis);
        boolean allSame = true;

        // Comparison is set-like, not positional. Lengths must match and every current entry must
        // equal some old entry, e.g. old [A,B] against current [A,A] counts as unchanged. A null
        // on either side counts as changed.
        if(null != curRedisConf && null != oldRedisConf && curRedisConf.length == oldRedisConf.length) {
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

        if(!allSame) {
            LOGGER.warn("App version has changed, destroy and try again! The redisName is {}", redis);
            // RedisPoolConfig is updated even when the current configuration is null.
            RedisPoolConfig.setRedisConf(redis, curRedisConf);
            // The cache is updated only with a non-null configuration. While the lookup keeps
            // returning null, every later call reports a change again.
            if (null != redis && null != curRedisConf) {
                redisConfCache.put(redis, curRedisConf);
            } else {
                LOGGER.error("curRedisConf redis is {}", redis);
            }
        }

        return allSame;
    }
}
