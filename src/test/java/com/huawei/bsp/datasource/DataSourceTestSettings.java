package com.huawei.bsp.datasource;

import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.bsp.encrypt.cbb.CipherManager;
import com.huawei.bsp.encrypt.cbb.KeyType;
import com.huawei.bsp.encrypt.cbb.MaterialNameManager;
import com.huawei.bsp.encrypt.cbb.impl.KeyManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Lays out 001's shipped settings (001_huawei/conf) under $APP_ROOT for one test class: the data-source cfg, the
 * Redis appversion, and the database appversion with the password of the .ci/run PostgreSQL role encrypted by
 * CipherManager with the local keys under $CIPHER_ROOT (created when missing).
 */
public final class DataSourceTestSettings {
    private DataSourceTestSettings() {
    }

    public static void prepare() throws Exception {
        // Fully qualified because DefaultEnvUtil from deploy.util is also imported.
        File keyDir = new File(com.huawei.bsp.encrypt.cbb.impl.DefaultEnvUtil.getRootKeyHome());
        File base = MaterialNameManager.getBaseFile(keyDir);
        File shared = MaterialNameManager.getKeyFileByName(keyDir, "common_shared");
        // Keys are made only when missing, so reruns reuse them and ciphertext from earlier runs
        // still decrypts.
        if (!base.exists()) {
            Files.createDirectories(keyDir.toPath());
            // The root key must exist before the work key, which is generated from it.
            KeyManagerImpl.generateRootKey(null, base);
        }
        if (!shared.exists()) {
            KeyManagerImpl.generateWorkKey(base, null, shared);
        }
        // Encrypted with the shared work key "common_shared"; the center decrypts it when building
        // the data source.
        String passwd = new String(CipherManager.getInstance().encrypt("bsp_pass".toCharArray(), KeyType.SHARE,
                "common_shared"));

        // A relative path: the working directory must be the project root holding 001_huawei.
        Path conf = Paths.get("001_huawei/conf/etc");
        Path etc = Paths.get(DefaultEnvUtil.getAppRoot(), "etc");
        copy(conf, etc, "datasource/datasource.cfg", null);
        copy(conf, etc, "sysconf/redis/appversion", null);
        copy(conf, etc, "sysconf/databases/appversion", passwd);
    }

    private static void copy(Path from, Path to, String file, String passwd) throws Exception {
        String text = Files.readString(from.resolve(file));
        if (passwd != null) {
            // Only the database file gets the ciphertext; the others are copied unchanged with
            // passwd null.
            text = text.replace("CIPHERTEXT_OF_THE_DB_PASSWORD", passwd);
        }
        Files.createDirectories(to.resolve(file).getParent());
        Files.writeString(to.resolve(file), text);
    }
}
