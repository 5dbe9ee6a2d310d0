/*
 * Builds the file-path configuration for the AAM key material: the component file, the root salt,
 * the master key cipher and the work key cipher. The same four file names are placed under one of
 * two base directories, conf/cipher for the live keys and cipher_key_backup for the backup set.
 * clearBackupCipherKeysDirectory removes that backup directory.
 */
package com.huawei.aamonitor.util.encryption;

import com.huawei.aamonitor.util.consts.AAMConst;
import com.huawei.aamonitor.util.encryption.key.CipherKeyFileSpecConfig;
import com.huawei.baize.base.io.FileUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * 类或函数功能描述：AAM密钥文件配置
 *
 */
public final class ArbCipherKeyFileSpecConfig extends CipherKeyFileSpecConfig {
    /**
     * AAM原材料组件配置文件名
     */
    public static final String AAM_CRYPT_PRE_COMPONENT = "pre_component.properties";

    /**
     * AAM原材料盐文件名
     */
    public static final String AAM_CRYPT_ROOT_SALT = "pre_salt.properties";

    /**
     * AAM主密钥密码文件名
     */
    public static final String AAM_CRYPT_MASTER_KEY_CIPHER = "trans_word";

    /**
     * AAM工作密钥密码文件名
     */
    public static final String AAM_CRYPT_WORK_KEY_CIPHER = "data_word";

    /** 秘钥文件路径 */
    private static final String AAM_CRYPT_BASE_PATHNAME = AAMConst.BASE_DIR + "/conf/cipher/";

    /** 密钥备份路径 */
    private static final String AAM_CRYPT_BACKUP_KEY_BASE_PATHNAME = AAMConst.BASE_DIR + "/cipher_key_backup/";

    // 禁止产生实例。
    private ArbCipherKeyFileSpecConfig() { }

    /**
     * 获取仲裁密钥文件路径配置
     * @return 一般密钥文件路径配置
     */
    public static CipherKeyFileSpecConfig getArbConfig() {
        // Returns the configuration pointing at the live key directory.
        return getAAMCipherKeyFileSpecConfig(AAM_CRYPT_BASE_PATHNAME);
    }

    /**
     * 获取仲裁密钥文件路径配置
     * @param basePathname 密钥文件所在目录
     * @return 一般密钥文件路径配置
     */
    private static ArbCipherKeyFileSpecConfig getAAMCipherKeyFileSpecConfig(String basePathname) {
        // The base path ends in a slash, so plain concatenation forms each file path. For example
        // the salt file becomes BASE_DIR + "/conf/cipher/" + "pre_salt.properties". The private
        // constructor means the factory methods are the only way to get an instance.
        ArbCipherKeyFileSpecConfig config = new ArbCipherKeyFileSpecConfig();
        config.setMaterialComponentPath(Paths.get(basePathname + AAM_CRYPT_PRE_COMPONENT));
        config.setRootSaltPath(Paths.get(basePathname + AAM_CRYPT_ROOT_SALT));
        config.setMasterKeyCipherPath(Paths.get(basePathname + AAM_CRYPT_MASTER_KEY_CIPHER));
        config.setWorkKeyCipherPath(Paths.get(basePathname + AAM_CRYPT_WORK_KEY_CIPHER));
        return config;
    }

    /**
     * 获取仲裁备用密钥文件路径配置
     * @return 备用密钥文件路径配置
     */
    public static CipherKeyFileSpecConfig getBackupCipherKeysConfig() {
        // Returns the same four file names, placed under the backup directory instead.
        return getAAMCipherKeyFileSpecConfig(AAM_CRYPT_BACKUP_KEY_BASE_PATHNAME);
    }

    /**
     * 清空密钥备份目录
     * @throws IOException 文件(夹)删除失败异常
     */
    public static void clearBackupCipherKeysDirectory() throws IOException {
        // 获取密钥备份目录路径
        Path backupPath = Paths.get(AAM_CRYPT_BACKUP_KEY_BASE_PATHNAME);
        // The exists check makes a missing backup directory a no-op instead of a delete call.
        if (Files.exists(backupPath)) {
            // 若存在，删除文件夹
            FileUtils.deleteRecursive(backupPath);
        }
    }
}
