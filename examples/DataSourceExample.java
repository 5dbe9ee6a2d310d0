/*
 * Without APP_ROOT it first prepares a local layout. The system properties catalina.base and
 * ROOT_KEY_HOME both point at target/datasource-example. layOut then creates any missing root and
 * shared keys, encrypts the database password with the shared key, and writes the three shipped
 * settings files with that ciphertext. main does all this before touching DataSourceCenter or
 * RedisProxy. It then queries appdb directly and through BspDataSource, writes and reads keys in a
 * sharded and a cluster cache, stores a Map via SimpleOper, and runs a pipelined cluster batch.
 */
package examples;

import com.huawei.bsp.datasource.DataSourceCenter;
import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.bsp.encrypt.cbb.CipherManager;
import com.huawei.bsp.encrypt.cbb.KeyType;
import com.huawei.bsp.encrypt.cbb.MaterialNameManager;
import com.huawei.bsp.encrypt.cbb.impl.KeyManagerImpl;
import com.huawei.bsp.mybatis.datasource.BspDataSource;
import com.huawei.bsp.mybatis.datasource.DbContextHolder;
import com.huawei.bsp.redis.JedisCommandsEx;
import com.huawei.bsp.redis.RedisProxy;
import com.huawei.bsp.redis.oper.SimpleOper;
import com.huawei.medis.ClusterBatch;
import com.huawei.medis.JedisClusterBatch;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;

/**
 * 001_huawei: a named PostgreSQL data source (password encrypted by CipherManager), the routing DataSource, the
 * Redis proxy (sharded and cluster), the typed store and a pipelined cluster batch, against the servers .ci/run
 * starts. Without $APP_ROOT it lays out the shipped settings (001_huawei/conf) and local keys under
 * target/datasource-example; args: [database password, default bsp_pass].
 */
public class DataSourceExample {
    public static void main(String[] args) throws Exception {
        if (System.getenv("APP_ROOT") == null) {
            Path root = Paths.get("target", "datasource-example").toAbsolutePath();
            // Both properties are set before layOut, which asks the encrypt library for the key
            // home.
            System.setProperty("catalina.base", root.toString());
            System.setProperty("ROOT_KEY_HOME", root.toString());
            layOut(root, args.length > 0 ? args[0] : "bsp_pass");
        }
        DataSourceCenter center = DataSourceCenter.getInstance();
        try (Connection conn = center.getDBDataSource("appdb").getConnection();
             ResultSet rs = conn.createStatement().executeQuery("select current_user, version()")) {
            // A select without FROM returns exactly one row, so the result of next is not checked.
            rs.next();
            System.out.println("appdb: user " + rs.getString(1) + ", " + rs.getString(2));
        }
        // DbContextHolder names the data source that BspDataSource routes to, so it is set before
        // getConnection.
        DbContextHolder.setDBName("appdb");
        try (Connection conn = new BspDataSource().getConnection()) {
            System.out.println("BspDataSource with DbContextHolder=appdb: catalog " + conn.getCatalog());
        }
        for (String name : new String[] {"cache", "clustercache"}) {
            // The same key example:001 is written to each cache, and each read returns the value
            // written to that cache.
            JedisCommandsEx redis = RedisProxy.newInstance(name);
            redis.set("example:001", "hello " + name);
            System.out.println("RedisProxy " + name + ": get -> " + redis.get("example:001"));
        }
        // The raw RedisProxy get of example:user below shows the key that SimpleOper wrote under
        // the prefix example.
        SimpleOper<Map> store = new SimpleOper<Map>("example", "cache");
        store.set("user", Map.of("name", "alice"));
        System.out.println("SimpleOper: stored " + RedisProxy.newInstance("cache").get("example:user") + ", read "
                + store.get("user", Map.class));

        // Builds a pipeline over the cluster reached through the node on port 7001.
        ClusterBatch batch = new JedisClusterBatch(Set.of(new HostAndPort("127.0.0.1", 7001)), 2000,
                new GenericObjectPoolConfig<Jedis>(), null).getPipeline();
        // Three commands per key queue nine replies. set then incr turns "1" into 2, so each get
        // reads "2".
        for (String key : new String[] {"a", "b", "c"}) {
            batch.set("example:" + key, "1");
            batch.incr("example:" + key);
            batch.get("example:" + key);
        }
        System.out.println("cluster batch set/incr/get on 3 keys: " + batch.syncAndReturnAll());
        // Closed after the sync, which has already collected every queued reply.
        batch.close();
        // CipherUtil's scheduled executor (008) keeps the JVM alive
        System.exit(0);
    }

    // local keys, and the shipped settings with the database password encrypted by CipherManager
    private static void layOut(Path root, String dbPassword) throws Exception {
        // The key home comes from the encrypt library's own DefaultEnvUtil. The deploy
        // DefaultEnvUtil imported above supplies only the app root.
        File keyDir = new File(com.huawei.bsp.encrypt.cbb.impl.DefaultEnvUtil.getRootKeyHome());
        File base = MaterialNameManager.getBaseFile(keyDir);
        File shared = MaterialNameManager.getKeyFileByName(keyDir, "common_shared");
        // A root key is generated only when base is missing, and a shared work key only when its
        // file is missing, so reruns reuse the existing keys.
        if (!base.exists()) {
            Files.createDirectories(keyDir.toPath());
            KeyManagerImpl.generateRootKey(null, base);
        }
        if (!shared.exists()) {
            KeyManagerImpl.generateWorkKey(base, null, shared);
        }
        // Encrypts with common_shared, the shared key ensured just above.
        String passwd = new String(CipherManager.getInstance().encrypt(dbPassword.toCharArray(), KeyType.SHARE,
                "common_shared"));
        Path conf = Paths.get("001_huawei", "conf", "etc");
        Path etc = Paths.get(DefaultEnvUtil.getAppRoot(), "etc");
        // Each file is copied from 001_huawei/conf/etc, relative to the working directory, to
        // $APP_ROOT/etc at the same relative path. The placeholder CIPHERTEXT_OF_THE_DB_PASSWORD
        // is replaced by the ciphertext, and writeString overwrites any existing target.
        for (String file : new String[] {"datasource/datasource.cfg", "sysconf/redis/appversion",
                "sysconf/databases/appversion"}) {
            Files.createDirectories(etc.resolve(file).getParent());
            Files.writeString(etc.resolve(file),
                    Files.readString(conf.resolve(file)).replace("CIPHERTEXT_OF_THE_DB_PASSWORD", passwd));
        }
    }
}
