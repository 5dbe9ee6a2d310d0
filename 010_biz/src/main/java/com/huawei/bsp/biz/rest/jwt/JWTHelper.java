/*
 * Holds the application's JWT string as an eagerly created singleton that is loaded once, when the
 * class is initialized. It reads a JSON file at appRoot/etc/authconf/jwt/jwt_<appName>.json and
 * keeps the text of its "jwt" field. Any failure is logged and leaves the value null, and the file
 * is never read again afterwards.
 */
package com.huawei.bsp.biz.rest.jwt;

import com.fasterxml.jackson.databind.JsonNode;
import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.bsp.roa.util.clientsdk.JsonUtil;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JWTHelper reads the jwt entry from the application's jwt json file.
 *
 */
public final class JWTHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(JWTHelper.class);
    private static final String JWT_KEY = "jwt";

    /**
     * Evaluated at class initialization, before INSTANCE, because static fields are set in
     * declaration order.
     */
    private static final String DEFAULT_JWT_PATH = DefaultEnvUtil.getAppRoot() + File.separator + "etc"
            + File.separator + "authconf" + File.separator + "jwt" + File.separator + "jwt_"
            + DefaultEnvUtil.getAppName() + ".json";

    private static final JWTHelper INSTANCE = new JWTHelper();

    private String jwt;

    private JWTHelper() {
        try {
            File file = FileUtils.getFile(DEFAULT_JWT_PATH);
            // Logging does not stop the read, so a missing or unreadable file goes on to readTree
            // and its exception is caught below.
            if (!file.exists() || !file.canRead()) {
                LOGGER.error("not found jwt file");
            }
            JsonNode node = JsonUtil.getMapper().readTree(file);
            // get jwt entity
            if (node != null && node.get(JWT_KEY) != null) {
                // textValue yields null when the field is not a JSON string, for example a number
                // or an object.
                jwt = node.get(JWT_KEY).textValue();
            }
        } catch (Exception e) {
            LOGGER.warn("Parse file failed.", e);
        }
    }

    public static JWTHelper getInstance() {
        return INSTANCE;
    }

    /**
     * May be null if loading failed; buildJWTParam treats a blank value as an error.
     */
    public String getJwt() {
        return jwt;
    }

    /**
     * get jwt read from default path
     *
     * @param jwtPath secure file jwt path
     * @return jwtString result jwt string
     */
    public String getJwt(String jwtPath) {
        // Returns the value loaded at class initialization, the same as getJwt().
        return jwt;
    }
}
