package com.huawei.bsp.biz.common.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.huawei.bsp.remoteservice.exception.ServiceException;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import redis.clients.jedis.Jedis;

/**
 * LuaExecutor runs a script file by EVALSHA against the Redis of .ci/run (127.0.0.1:6379), loads it again
 * after the server forgot it (NOSCRIPT), and runs a script once by EVAL; a failing script becomes a ServiceException.
 */
class LuaExecutorTest {
    @Test
    void evalshaReloadsOnNoscript(@TempDir File dir) throws Exception {
        File script = new File(dir, "incrby.lua");
        Files.writeString(script.toPath(), "return redis.call('incrby', KEYS[1], ARGV[1])");
        LuaExecutor executor = new LuaExecutor(script);
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            // Starts from an absent key, so incrby gives 0 + 2 = 2.
            jedis.del("lua-012");
            assertEquals(2L, executor.execute(jedis, 1, "lua-012", "2"));
            // Flushing the script cache makes the next EVALSHA hit NOSCRIPT, so the executor has
            // to load the script again: 2 + 3 = 5.
            jedis.scriptFlush();
            assertEquals(5L, executor.execute(jedis, 1, "lua-012", "3"));
            // With one key, "lua-012" is KEYS[1] and comes straight back.
            assertEquals("lua-012", new LuaExecutor("return KEYS[1]").executeOnce(jedis, 1, "lua-012"));
            assertThrows(ServiceException.class,
                () -> new LuaExecutor("return redis.call('nosuchcommand')").executeOnce(jedis, 0));
            // Removes the key so the next run starts from zero.
            jedis.del("lua-012");
        }
    }
}
