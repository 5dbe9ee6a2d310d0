/*
 * Loads etcd parameters from a properties file into one shared EtcdParams object that other code
 * reads through the public constant. init must run before that object carries the file's values;
 * until then it holds only what its constructor set.
 */
package com.huawei.aamonitor.server.config;

import com.huawei.aamonitor.exception.AamServiceException;
import com.huawei.raft.config.EtcdParams;
import com.huawei.raft.utils.ConfigLoadUtils;

import java.util.Locale;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EtcdParamConfigs {
    public static final EtcdParams ETCD_PARAMS_CONFIG = new EtcdParams();

    private static final Logger LOGGER = LoggerFactory.getLogger(EtcdParamConfigs.class);
    private static final Properties ETCD_PARAMS_PROPERTIES = new Properties();

    private EtcdParamConfigs() {
    }

    /**
     * Loads the etcd params file and fills ETCD_PARAMS_CONFIG from it.
     */
    public static void init() {
        try {
            // The file is read into the private Properties first, then copied onto
            // ETCD_PARAMS_CONFIG, so the copy sees the loaded keys.
            LocalConfigs.readPropertiesFromFile(LocalConfigs.getEtcdParamsFile(), ETCD_PARAMS_PROPERTIES);
            ConfigLoadUtils.initConfigFromProperties(ETCD_PARAMS_PROPERTIES, ETCD_PARAMS_CONFIG);
        } catch (AamServiceException e) {
            // A load failure is logged and rethrown as an unchecked exception whose message names
            // only the exception class, so callers of init are not forced to catch it.
            LOGGER.error(e.getMessage());
            throw new UnsupportedOperationException(
                String.format(Locale.ROOT, "clusterConfig load failed:e[%s]", e.getClass()));
        }
    }
}
