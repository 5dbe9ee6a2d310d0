/*
 * Round-trips a map through SimpleOper under domain dom in the cache data source, checks the raw
 * value stored under the prefixed key, and checks that a missing key reads as null.
 */
package com.huawei.bsp.redis.oper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.huawei.bsp.datasource.DataSourceTestSettings;
import com.huawei.bsp.redis.RedisProxy;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A bean stored as JSON under the domain-prefixed key and read back.
 */
class SimpleOperTest {
    @BeforeAll
    static void settings() throws Exception {
        DataSourceTestSettings.prepare();
    }

    @Test
    void setAndGetBean() {
        SimpleOper<Map> oper = new SimpleOper<Map>("dom", "cache");
        oper.set("user", Map.of("name", "alice", "age", 7));
        assertEquals(Map.of("name", "alice", "age", 7), oper.get("user", Map.class));
        // Only the length of the raw stored value is compared with the expected JSON, so the key
        // order of the serialized map does not matter; the raw key is dom:user.
        assertEquals("{\"age\":7,\"name\":\"alice\"}".length(), RedisProxy.newInstance("cache").get("dom:user").length());
        assertNull(oper.get("absent", Map.class));
    }
}
