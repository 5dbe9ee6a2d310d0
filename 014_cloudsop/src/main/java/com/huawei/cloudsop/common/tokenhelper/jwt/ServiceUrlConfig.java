/*
 * Maps request urls to ServiceConfig entries read once from jwt/service_url_config.json under the
 * auth config path. The file is a JSON object whose keys are urls or prefix patterns ending in
 * "*". It is loaded in the constructor of a lazily created singleton. A missing or unreadable file
 * leaves the map empty, so every lookup returns null. getUrlInfo resolves a url by exact key
 * first, then by prefix.
 */
package com.huawei.cloudsop.common.tokenhelper.jwt;

import com.fasterxml.jackson.core.type.TypeReference;
import com.huawei.bsp.roa.util.clientsdk.JsonUtil;
import com.huawei.cloudsop.common.tokenhelper.util.env.SysEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * load url config file.
 */
public final class ServiceUrlConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceUrlConfig.class);

    /**
     * volatile so that the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile ServiceUrlConfig instance = null;

    private static final Object INSTANCE_LOCK = new Object();

    private static final String DEFAULT_JWT_PATH = SysEnvironment.getAuthConfigPath() + File.separator + "jwt"
        + File.separator + "service_url_config.json";

    /**
     * A named subclass carries the generic HashMap<String, ServiceConfig> type to Jackson.
     */
    private static class MapTypeReference extends TypeReference<HashMap<String, ServiceConfig>> {
    }

    /**
     * load urls from config file.
     */
    private final Map<String, ServiceConfig> urlBuffer = new HashMap<>();

    private ServiceUrlConfig() {
        readConfigFile();
    }

    /**
     * getInstance.
     *
     * @return getInstance
     */
    public static ServiceUrlConfig getInstance() {
        if (null == instance) {
            synchronized (INSTANCE_LOCK) {
                if (null == instance) {
                    instance = new ServiceUrlConfig();
                }
            }
        }
        return instance;
    }

    private void readConfigFile() {
        final File file = new File(DEFAULT_JWT_PATH);
        if (!file.exists()) {
            LOGGER.warn("cannot found config file.");
            return;
        }

        try {
            HashMap<String, ServiceConfig> map = JsonUtil.getMapper()
                .readValue(file.toURI().toURL(), new MapTypeReference());
            urlBuffer.putAll(map);
        } catch (IOException e) {
            LOGGER.warn("cannot read config file.", e);
        }

    }

    public Map<String, ServiceConfig> getMap() {
        // Returns the live map, not a copy.
        return urlBuffer;
    }

    /**
     * get urlInfo.
     *
     * @param requestedUrl param
     * @return UrlInfo
     */
    public ServiceConfig getUrlInfo(String requestedUrl) {

        if (requestedUrl == null) {
            return null;
        }
        if (urlBuffer.containsKey(requestedUrl)) {
            return urlBuffer.get(requestedUrl);
        }
        for (Map.Entry<String, ServiceConfig> entry : urlBuffer.entrySet()) {
            String key = entry.getKey();
            if (requestedUrl.equals(key)) {
                return entry.getValue();
            }
            // a key ending with "*" matches every url starting with its prefix
            if (key.endsWith("*")) {
                String regex = key.substring(0, key.lastIndexOf("*"));
                if (StringUtils.isNotBlank(regex) && requestedUrl.startsWith(regex)) {
                    return entry.getValue();
                }
            }

        }
        return null;
    }

}
