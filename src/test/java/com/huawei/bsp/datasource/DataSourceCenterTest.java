/*
 * Uses the DataSourceCenter singleton against settings that DataSourceTestSettings lays out under
 * $APP_ROOT before any test runs. Database checks open a connection and run select current_user,
 * so a source counts as working only if the decrypted password lets the bsp role log in. Redis
 * checks write through one access path and read back through another.
 */
package com.huawei.bsp.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.huawei.bsp.deploy.util.DefaultEnvUtil;

import com.huawei.bsp.util.RealDataSource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.ShardedJedis;

/**
 * Named DB data sources from the appversion settings (password decrypted by CipherManager), and the Redis
 * pool, single instance and cluster of the .ci/run servers.
 */
class DataSourceCenterTest {
    /**
     * The same singleton serves every test in the class.
     */
    private final DataSourceCenter center = DataSourceCenter.getInstance();

    @BeforeAll
    static void settings() throws Exception {
        DataSourceTestSettings.prepare();
    }

    @Test
    void databaseSources() throws Exception {
        assertEquals("bsp", currentUser(center.getDBDataSource("appdb")));
        // The variant taking true must reach the same database as user bsp.
        assertEquals("bsp", currentUser(center.getDBDataSource("appdb", true)));
        List<RealDataSource> real = center.getRealServerDataSource("appdb");
        assertEquals(1, real.size());
        assertEquals("jdbc:postgresql://127.0.0.1:5432/appdb", real.get(0).getUrl());
        // 8 comes from the copied datasource.cfg pool setting.
        assertEquals(8, real.get(0).getBasicDataSource().getMaxTotal(), "datasource.cfg pool setting");
    }

    @Test
    void poolRebuiltWhenSettingsChange() throws Exception {
        DataSource ds = center.getDBDataSource("appdb");
        assertEquals("bsp", currentUser(ds));
        Path file = Paths.get(DefaultEnvUtil.getAppRoot(), "etc/sysconf/databases/appversion");
        String settings = Files.readString(file);
        try {
            // Breaks the port in the settings file; the already fetched ds then fails to connect,
            // showing that it follows changes to the file.
            Files.writeString(file, settings.replace("\"port\": 5432", "\"port\": 1"));
            assertThrows(SQLException.class, () -> currentUser(ds));
        } finally {
            // Restored in finally so the last check and later tests see the original port, after
            // which the same ds object connects again.
            Files.writeString(file, settings);
        }
        assertEquals("bsp", currentUser(ds));
    }

    @Test
    void redisSources() {
        // try-with-resources hands the sharded client back to the pool.
        try (ShardedJedis sharded = center.getRedisPool("cache").getResource()) {
            sharded.set("001:center", "sharded");
        }
        Jedis jedis = center.getRedis("cache", null);
        assertEquals("sharded", jedis.get("001:center"));
        // Handed back explicitly, since this Jedis came from the center and not from a
        // try-with-resources block.
        center.closeRedis("cache", null, jedis);
        // The cluster is reached through clustercache, a setting separate from cache.
        center.getRedisCluster("clustercache").set("001:center", "cluster");
        assertEquals("cluster", center.getRedisCluster("clustercache").get("001:center"));
    }

    private static String currentUser(DataSource ds) throws Exception {
        try (Connection conn = ds.getConnection();
             ResultSet rs = conn.createStatement().executeQuery("select current_user")) {
            // select current_user always yields one row, so the result of next is not checked.
            rs.next();
            return rs.getString(1);
        }
    }
}
