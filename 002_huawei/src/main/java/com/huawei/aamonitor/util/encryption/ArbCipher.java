/*
 * Reads and writes every password the arbitration etcd setup keeps on disk, with one enum constant
 * per password. Each constant knows where its secret is stored: an entry in the CA or SSL
 * manifest, the plain cert_pwd file, or a key in aam.properties. Each constant also reports that
 * file's path through getCipherFilePathname. The static methods walk all constants: getAllCipher
 * collects their values. backupAllCiphers copies each file under BACKUP_PATHNAME, and
 * revertAllCiphers needs that backup to exist before it copies the files back. clearCipherBackup
 * deletes the backup directory.
 */
package com.huawei.aamonitor.util.encryption;

import com.huawei.aamonitor.cert.mgmt.CertManifestMgmt;
import com.huawei.aamonitor.cert.util.CertPathUtil;
import com.huawei.aamonitor.exception.AamServiceException;
import com.huawei.aamonitor.exception.FileException;
import com.huawei.aamonitor.server.config.LocalConfigs;
import com.huawei.aamonitor.util.StringUtils;
import com.huawei.aamonitor.util.SystemToolUtil;
import com.huawei.aamonitor.util.consts.AAMConst;
import com.huawei.aamonitor.util.encryption.base.CipherBase;
import com.huawei.aamonitor.util.encryption.base.CipherException;
import com.huawei.aamonitor.util.file.AAMFileUtil;
import com.huawei.baize.base.io.FileUtils;
import com.huawei.baize.security.misc.io.PermissionType;
import com.huawei.bsp.biz.util.CollectionUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.directory.NoSuchAttributeException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 类或函数功能描述：etcd仲裁集群所有涉及加解密的配置文件访问
 */
public enum ArbCipher implements CipherBase {
    /**
     * CA模块cipher
     */
    CA {
        @Override
        public String getCipher() {
            try {
                // Returns the keyPass attribute of the ca_key.pem entry in the CA manifest. Any
                // read or lookup failure is printed and turns into null, which getAllCipher then
                // skips.
                return CertManifestMgmt.getCaManifest("ca_key.pem", "keyPass");
            } catch (IOException | FileException | NoSuchAttributeException e) {
                SystemToolUtil.println("get etcd ca ca_key.pem cipher error.");
                return null;
            }
        }

        @Override
        public void setCipher(String cipher) throws CipherException {
            // Rebuilds the ca_key.pem manifest entry as PEM, PKCS1 and the new keyPass. A save
            // failure is rethrown as a CipherException so the caller can stop or revert.
            Map<String, String> caKeyMap = new HashMap<>();
            caKeyMap.put("format", "PEM");
            caKeyMap.put("storeType", "PKCS1");
            caKeyMap.put("keyPass", cipher);
            try {
                CertManifestMgmt.saveCaManifest("ca_key.pem", caKeyMap);
            } catch (FileException e) {
                throw new CipherException("failed save to ca manifest.", e);
            }
        }

        @Override
        public String getCipherFilePathname() {
            // The backup and revert methods use this path, so the whole CA manifest file is
            // copied, not just this one password.
            return CertPathUtil.getCaFolder() + File.separator + MANIFEST_JSON_FILE_NAME;
        }
    },

    /**
     * SSL证书密码cipher
     */
    SSL_CERT_PWD {
        @Override
        public String getCipher() {
            Path certPwdPath = Paths.get(CertPathUtil.getSslFolder() + File.separator + "cert_pwd");
            // A missing path, or a path that is a directory, gives null rather than an exception.
            if (!Files.isRegularFile(certPwdPath)) {
                SystemToolUtil.println("cert_pwd not exist.");
                return null;
            }
            List<String> lines;
            try {
                lines = Files.readAllLines(certPwdPath);
            } catch (IOException e) {
                SystemToolUtil.println("get cert_pwd error.");
                return null;
            }
            // Only the first line is the password. An empty file or an empty first line gives
            // null, and any later lines are ignored.
            if (CollectionUtil.isEmpty(lines) || StringUtils.isEmpty(lines.get(0))) {
                SystemToolUtil.println("read cert_pwd error.");
                return null;
            }
            return lines.get(0);
        }

        @Override
        public void setCipher(String cipher) throws CipherException {
            try {
                // Replaces the content of cert_pwd in the SSL folder with the new password.
                AAMFileUtil.writeStringToFile(CertPathUtil.getSslFolder(), "cert_pwd", cipher);
            } catch (FileException e) {
                throw new CipherException("failed save to SSL cert_pwd.", e);
            }
        }

        @Override
        public String getCipherFilePathname() {
            return CertPathUtil.getSslFolder() + File.separator + "cert_pwd";
        }
    },

    /**
     * SSL server_key.pem的密码cipher
     */
    SSL_SERVER_KEY_PEM {
        @Override
        public String getCipher() {
            try {
                // Reads the keyPass attribute of the server_key.pem entry, and returns null on any
                // failure.
                return CertManifestMgmt.getSslManifest("server_key.pem", "keyPass");
            } catch (IOException | FileException | NoSuchAttributeException e) {
                SystemToolUtil.println("get etcd ssl server_key.pem cipher error.");
                return null;
            }
        }

        @Override
        public void setCipher(String cipher) throws CipherException {
            // Stores the server_key.pem entry with keyPass, PKCS1 and PEM, all in the shared SSL
            // manifest.
            Map<String, String> keyMap = new HashMap<>();
            keyMap.put("keyPass", cipher);
            keyMap.put("storeType", "PKCS1");
            keyMap.put("format", "PEM");
            try {
                CertManifestMgmt.saveSslManifest("server_key.pem", keyMap);
            } catch (FileException e) {
                throw new CipherException("failed save to SSL manifest.", e);
            }
        }

        @Override
        public String getCipherFilePathname() {
            // SSL_SERVER_KEY_PEM, SSL_TRUST_JKS and SSL_SERVER_P12 all return this same manifest
            // path. backupAllCiphers copies it once, when the first of them finds no backup, and
            // revertAllCiphers restores the same file three times.
            return CertPathUtil.getSslFolder() + File.separator + MANIFEST_JSON_FILE_NAME;
        }
    },

    /**
     * SSL trust.jks的密码cipher
     */
    SSL_TRUST_JKS {
        @Override
        public String getCipher() {
            try {
                // trust.jks is read by its storePass, not by a keyPass.
                return CertManifestMgmt.getSslManifest("trust.jks", "storePass");
            } catch (IOException | FileException | NoSuchAttributeException e) {
                SystemToolUtil.println("get etcd ssl trust.jks cipher error.");
                return null;
            }
        }

        @Override
        public void setCipher(String cipher) throws CipherException {
            // Only storeType and storePass are written for trust.jks. No keyPass is set.
            Map<String, String> keyMap = new HashMap<>();
            keyMap.put("storeType", "JKS");
            keyMap.put("storePass", cipher);
            try {
                CertManifestMgmt.saveSslManifest("trust.jks", keyMap);
            } catch (FileException e) {
                throw new CipherException("failed save to SSL manifest.", e);
            }
        }

        @Override
        public String getCipherFilePathname() {
            return CertPathUtil.getSslFolder() + File.separator + MANIFEST_JSON_FILE_NAME;
        }
    },

    /**
     * SSL server.p12的密码cipher
     */
    SSL_SERVER_P12 {
        @Override
        public String getCipher() {
            try {
                return CertManifestMgmt.getSslManifest("server.p12", "storePass");
            } catch (IOException | FileException | NoSuchAttributeException e) {
                SystemToolUtil.println("get etcd ssl server.p12 cipher error.");
                return null;
            }
        }

        @Override
        public void setCipher(String cipher) throws CipherException {
            Map<String, String> keyMap = new HashMap<>();
            // The same password is stored as both keyPass and storePass of server.p12.
            keyMap.put("keyPass", cipher);
            keyMap.put("storeType", "PKCS12");
            keyMap.put("storePass", cipher);
            try {
                CertManifestMgmt.saveSslManifest("server.p12", keyMap);
            } catch (FileException e) {
                throw new CipherException("failed save to SSL manifest.", e);
            }
        }

        @Override
        public String getCipherFilePathname() {
            return CertPathUtil.getSslFolder() + File.separator + MANIFEST_JSON_FILE_NAME;
        }
    },

    /**
     * 仲裁的aam.properties里的etcdKeystorePhase的cipher
     */
    AAM_ETCD_KEYSTORE_PHASE {
        // The property key read from and written to aam.properties for this constant.
        private static final String CIPHER_NAME = "aam.local.etcdKeystorePhase";

        @Override
        public String getCipher() {
            // Gives an empty string, not null, when the key is missing, empty or unreadable.
            return getAAMPropertiesContent(CIPHER_NAME);
        }

        @Override
        public void setCipher(String cipher) throws CipherException {
            // Rewrites the whole aam.properties file with this key changed.
            updateAAMPropertiesContent(CIPHER_NAME, cipher);
        }

        @Override
        public String getCipherFilePathname() {
            // The four AAM_* constants share this file, so it is backed up once and restored once
            // per constant.
            return AAMConst.DEFAULT_CONF_PATH;
        }
    },

    /**
     * 仲裁的aam.properties里的etcdTruststorePhase的cipher
     */
    AAM_ETCD_TRUSTSTORE_PHASE {
        private static final String CIPHER_NAME = "aam.local.etcdTruststorePhase";

        @Override
        public String getCipher() {
            return getAAMPropertiesContent(CIPHER_NAME);
        }

        @Override
        public void setCipher(String cipher) throws CipherException {
            updateAAMPropertiesContent(CIPHER_NAME, cipher);
        }

        @Override
        public String getCipherFilePathname() {
            return AAMConst.DEFAULT_CONF_PATH;
        }
    },

    /**
     * 仲裁的aam.properties里的pwdofks的cipher
     */
    AAM_PWD_OF_KS {
        private static final String CIPHER_NAME = "aam.local.pwdofks";

        @Override
        public String getCipher() {
            // When aam.local.role is "third", this password is treated as absent. It returns an
            // empty string, which getAllCipher leaves out. Any other role, including a missing
            // one, reads the key.
            if (!"third".equals(getAAMPropertiesContent("aam.local.role"))) {
                return getAAMPropertiesContent(CIPHER_NAME);
            }
            return "";
        }

        @Override
        public void setCipher(String cipher) throws CipherException {
            // For the "third" role the update is silently skipped and no exception is thrown.
            if (!"third".equals(getAAMPropertiesContent("aam.local.role"))) {
                updateAAMPropertiesContent(CIPHER_NAME, cipher);
            }
        }

        @Override
        public String getCipherFilePathname() {
            return AAMConst.DEFAULT_CONF_PATH;
        }
    },

    /**
     * 仲裁的aam.properties里的pwdofts的cipher
     */
    AAM_PWD_OF_TS {
        private static final String CIPHER_NAME = "aam.local.pwdofts";

        @Override
        public String getCipher() {
            if (!"third".equals(getAAMPropertiesContent("aam.local.role"))) {
                return getAAMPropertiesContent(CIPHER_NAME);
            }
            return "";
        }

        @Override
        public void setCipher(String cipher) throws CipherException {
            // Same role rule as AAM_PWD_OF_KS: on a "third" node aam.properties is left unchanged.
            if (!"third".equals(getAAMPropertiesContent("aam.local.role"))) {
                updateAAMPropertiesContent(CIPHER_NAME, cipher);
            }
        }

        @Override
        public String getCipherFilePathname() {
            return AAMConst.DEFAULT_CONF_PATH;
        }
    };

    /**
     * Each cipher file path is appended to this directory as it stands. With ETCD_HOME at /e and a
     * file /b/conf/aam.properties, the copy goes to /e/cipher_backup/b/conf/aam.properties.
     */
    private static final String BACKUP_PATHNAME = AAMConst.ETCD_HOME + File.separator + "cipher_backup";

    private static final String MANIFEST_JSON_FILE_NAME = "manifest.json";

    private static final Logger LOGGER = LogManager.getLogger(ArbCipher.class);

    /**
     * 获得所有etcd、ssl证书的涉及到的密码
     * @return key为cipher名称,value为密码的Map
     */
    public static Map<String, String> getAllCipher() {
        // Keys are the enum constant names, such as "CA". A constant whose getCipher returns null
        // or an empty string gets no entry, so an empty map means no password was found.
        Map<String, String> ciphers = new HashMap<>();
        Arrays.stream(ArbCipher.values()).forEach(cipher -> {
            String pwd = cipher.getCipher();
            if (!StringUtils.isEmpty(pwd)) {
                ciphers.put(cipher.name(), pwd);
            }
        });
        return ciphers;
    }

    /**
     * 备份所有密码
     * @throws CipherException 获取或备份密码异常
     */
    public static void backupAllCiphers() throws CipherException {
        // Files.createDirectory creates only the last level, so ETCD_HOME itself must already
        // exist. If it does not, the IOException is wrapped in a CipherException.
        Path backupPath = Paths.get(BACKUP_PATHNAME);
        if (!Files.exists(backupPath)) {
            try {
                Files.createDirectory(backupPath);
                PermissionType.SENSITIVE_DIR.setFilePermissions(backupPath);
            } catch (IOException e) {
                throw new CipherException("create backup dir failed.", e);
            }
        }
        // Goes through the constants in declaration order, CA first and AAM_PWD_OF_TS last. An
        // exception stops the loop, but the files already copied stay in the backup.
        for (ArbCipher cipher : values()) {
            // 获取当前密码文件路径
            String pathname = cipher.getCipherFilePathname();
            // 获取该密码在备份目录下的路径
            Path backupFilePath = Paths.get(BACKUP_PATHNAME + pathname);
            // 当备份文件不存在时，备份
            if (!Files.exists(backupFilePath)) {
                // An existing backup copy is never overwritten. A second backup before
                // clearCipherBackup therefore keeps the first snapshot, and a file shared by
                // several constants is copied only once.
                Path path = Paths.get(pathname);
                // 密码文件不存在，抛出CipherException异常
                if (!Files.exists(path)) {
                    // Every constant's file must exist. One missing file aborts the backup with
                    // the earlier copies left in place.
                    throw new CipherException(cipher.name() + " cipher key file not exist.");
                }
                try {
                    // 将密码文件复制到备份文件位置
                    Files.createDirectories(backupFilePath.getParent());
                    PermissionType.SENSITIVE_DIR.setFilePermissions(backupFilePath.getParent());
                    // No copy option is given. That works here only because the exists check above
                    // has ruled out an existing target.
                    Files.copy(path, backupFilePath);
                } catch (IOException e) {
                    throw new CipherException("backup " + cipher.name() + " failed.", e);
                }
            }
        }
    }

    /**
     * 还原所有到备份点的密码
     * @throws CipherException 获取或还原密码异常
     */
    public static void revertAllCiphers() throws CipherException {
        Path backupPath = Paths.get(BACKUP_PATHNAME);
        // Without a prior backupAllCiphers there is nothing to restore, so the method fails at
        // once.
        if (!Files.exists(backupPath)) {
            throw new CipherException("no backup directory.");
        }
        for (ArbCipher cipher : values()) {
            // 获取当前密码文件路径
            String pathname = cipher.getCipherFilePathname();
            // 获取该密码在备份目录下的路径
            Path backupFilePath = Paths.get(BACKUP_PATHNAME + pathname);
            // Stops at the first constant with no backup copy. Files already restored by earlier
            // iterations stay restored.
            if (!Files.exists(backupFilePath)) {
                throw new CipherException(cipher.name() + " backup file not exist.");
            }
            try {
                // REPLACE_EXISTING is needed because the live files normally exist. Without it
                // Files.copy would throw FileAlreadyExistsException.
                Files.copy(backupFilePath, Paths.get(pathname), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new CipherException("revert " + cipher.name() + " file failed.", e);
            }
        }
    }

    /**
     * 删除密码备份目录
     * @throws CipherException 删除备份目录失败异常
     */
    public static void clearCipherBackup() throws CipherException {
        try {
            Path backupPath = Paths.get(BACKUP_PATHNAME);
            // Deletes the whole backup tree. A failure is logged and rethrown, and the success
            // message is printed only after the delete returns.
            FileUtils.deleteRecursive(backupPath);
            SystemToolUtil.println("clear backup directory success.");
        } catch (IOException e) {
            LOGGER.error("clear backup directory failed.");
            throw new CipherException("clear backup directory failed.", e);
        }
    }

    /**
     * 获取monitor aam配置中对应的字段
     * @param key 字段
     * @return 字段对应的values，若没有返回空字符串""
     */
    String getAAMPropertiesContent(String key) {
        // Loads aam.properties from disk again on every call, so the value always reflects the
        // current file. A missing key, an empty value or a read failure prints a message and gives
        // "".
        try {
            Properties properties = new Properties();
            LocalConfigs.readPropertiesFromFile(AAMConst.DEFAULT_CONF_PATH, properties);
            String value = properties.getProperty(key);
            if (!StringUtils.isEmpty(value)) {
                return value;
            }
            SystemToolUtil.println("get monitor aam " + key + " error.");
        } catch (AamServiceException e) {
            SystemToolUtil.println("read aam properties error.");
        }
        return "";
    }

    /**
     * 更新key对应的value
     * @param key         键
     * @param value       值
     * @throws CipherException aam配置文件更新异常
     */
    void updateAAMPropertiesContent(String key, String value) throws CipherException {
        // The full current file is loaded first so that all other keys are written back. If that
        // read fails, nothing is written.
        Properties properties = new Properties();
        try {
            LocalConfigs.readPropertiesFromFile(AAMConst.DEFAULT_CONF_PATH, properties);
        } catch (AamServiceException e) {
            throw new CipherException("get aam properties error on update.", e);
        }
        properties.setProperty(key, value);
        // Files.newOutputStream truncates the existing file. Properties.store then writes a header
        // comment, a timestamp line and every loaded entry, so comment lines that were in the file
        // are not carried over.
        try (OutputStream out = Files.newOutputStream(Paths.get(AAMConst.DEFAULT_CONF_PATH))) {
            properties.store(out, "");
        } catch (IOException e) {
            throw new CipherException("failed update to AAM properties.", e);
        }
    }
}
