/*
 * Holds the connection settings for one data source and turns them into driver inputs: a JDBC URL
 * filled from a template, JDBC credential properties, and a Jedis shard descriptor. Lombok
 * generates accessors, equals/hashCode and a builder whose toBuilder copies an instance. The
 * stored password is ciphertext, and every consumer of it goes through decrypt, which uses the
 * local key and passes the plaintext array to CipherUtil.clearArray afterwards.
 */
package com.huawei.bsp.datasource.conf;

import com.huawei.bsp.encrypt.cbb.CipherException;
import com.huawei.bsp.encrypt.cbb.CipherManager;
import com.huawei.bsp.encrypt.cbb.CipherUtil;
import com.huawei.bsp.encrypt.cbb.KeyType;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.util.DataSourceType;

import java.util.Properties;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

import org.apache.commons.lang3.StringUtils;

import redis.clients.jedis.JedisShardInfo;

/**
 * Basic data source configuration.
 */
@Builder(builderClassName = "DataSourceMetaBuilder", toBuilder = true)
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Data
public class DataSourceMeta {

    private static final OssLog LOGGER = OssLogFactory.getLogger(DataSourceMeta.class);

    private String dbName;

    private String type;

    private String containerMode;

    private String serverName;

    private String serviceName;

    private int port;

    private String user;

    private String passwd;

    private boolean ssl;

    private String sslCA;

    private String region;

    private int readPort;

    private String extentExp;

    /**
     * Package-private no-arg constructor alongside the builder; fields start as null, 0 or false.
     */
    DataSourceMeta() {
    }

    /**
     * fill connecture url with parameters.
     * 
     * @param urlPattern
     *            jdbc url template
     * @return url
     * @deprecated use {@link #fillConnUrl(String, DataSourceType)} instead
     */
    @Deprecated
    public String fillConnUrl(String urlPattern) {
        // Delegates with READ_WRITE, so this overload always uses the write port.
        return fillConnUrl(urlPattern, DataSourceType.READ_WRITE);
    }

    /**
     * fill connecture url with parameters.
     * 
     * @param urlPattern
     *            jdbc url template
     * @param dataSourceType
     *            data source type can be READ_WRITE, READ
     * @return url
     */
    public String fillConnUrl(String urlPattern, DataSourceType dataSourceType) {
        // Only READ selects readPort; READ_WRITE or null falls back to port, e.g. port 5432 and
        // readPort 5433 give 5433 only for READ.
        int connPort = DataSourceType.READ.equals(dataSourceType) ? readPort : port;
        return urlPattern.replace("{ip}", StringUtils.defaultString(getServerName(), ""))
                .replace("{port}", String.valueOf(connPort))
                .replace("{dbname}", StringUtils.defaultString(getDbName(), ""))
                .replace("{serviceName}", StringUtils.defaultString(getServiceName(), ""));
    }

    /**
     * fill JDBC properties with user & password.
     * 
     * @param connProp
     *            jdbc properties
     */
    public void fillConnProps(Properties connProp){
        connProp.setProperty("username", user);
        // Decrypts on every call, so bad ciphertext surfaces here as an IllegalArgumentException.
        connProp.setProperty("password", decrypt(passwd));
    }

    /**
     * Redis password in the form dbName@user@decryptedPassword.
     */
    public String getReidsPasswd() {
        // A user "u" on database "0" whose password decrypts to "p" gives "0@u@p".
        return getDbName() + "@" + getUser() + "@" + decrypt(getPasswd());
    }

    public JedisShardInfo getJedisShardInfo() {
        JedisShardInfo shard = new JedisShardInfo(getServerName(), getPort(), getDbName());
        // The password is attached only when ciphertext exists, so an empty or missing password
        // never reaches decrypt.
        if (getPasswd() != null && !getPasswd().isEmpty()) {
            shard.setPassword(getReidsPasswd());
        }
        return shard;
    }

    private static String decrypt(String text) {
        char[] rs = null;
        try {
            CipherManager cm = CipherManager.getInstance();
            rs = cm.decryptV2(text.toCharArray(), KeyType.LOCAL, "common_local");
            // A null result is turned into the same unchecked failure type as a cipher error.
            if (rs == null) {
                throw new IllegalArgumentException("decrypt failed.");
            }
            return new String(rs);
        } catch (CipherException e) {
            LOGGER.error("bad text to decrypt.{}", e.getMessage());
            // The checked CipherException is logged and rethrown as an unchecked exception.
            throw new IllegalArgumentException("bad text to decrypt.");
        } finally {
            // Runs on success and failure alike, after the String copy has been made.
            CipherUtil.clearArray(rs);
        }

    }

}
