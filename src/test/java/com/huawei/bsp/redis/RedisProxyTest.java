package com.huawei.bsp.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.huawei.bsp.datasource.DataSourceTestSettings;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 4: the Redis proxy over the sharded pool and over the three-master cluster of .ci/run.
 */
class RedisProxyTest {
    @BeforeAll
    static void settings() throws Exception {
        DataSourceTestSettings.prepare();
    }

    @Test
    void shardedAndClusterMode() {
        for (String name : new String[] {"cache", "clustercache"}) {
            JedisCommandsEx redis = RedisProxy.newInstance(name);
            assertEquals("OK", redis.set("001:proxy", name));
            assertEquals(name, redis.get("001:proxy"));
            assertEquals(Long.valueOf(1), redis.del("001:proxy"));
            assertFalse(redis.exists("001:proxy"), name);
        }
    }
}
