package com.huawei.cloudsop.common.tokenhelper.jwt;

import com.fasterxml.jackson.databind.JsonNode;
import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.bsp.roa.util.clientsdk.JsonUtil;
import com.huawei.cloudsop.common.tokenhelper.util.env.SysEnvironment;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * get jwt.
 */
public final class JWTHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(JWTHelper.class);

    private static final String JWT_KEY = "jwt";

    private static final String DEFAULT_JWT_PATH = SysEnvironment.getAuthConfigPath()
        + File.separator + "jwt" + File.separator + "jwt_" + DefaultEnvUtil.getAppName() + ".json";

    /**
     * Must stay below DEFAULT_JWT_PATH. That path is not a compile-time constant, so declared
     * after this line it would still be null when loadJwt runs.
     */
    private static final JWTHelper INSTANCE = new JWTHelper();

    private JWTHelper() {
        this.jwt = loadJwt();
    }

    public static JWTHelper getInstance() {
        return INSTANCE;
    }

    private final String jwt;

    /**
     * get jwt from the auth config path, file jwt/jwt_appName.json.
     * start with format
     * {"jwt":"xxx"}
     *
     * @return jwt.
     */
    public String getJwt() {
        return jwt;
    }

    /**
     * get the jwt loaded at construction.
     *
     * @param jwtPath not used.
     * @return String jwt.
     */
    public String getJwt(String jwtPath) {
        // notice: path is no use now.
        // jwt is set in construction phase.
        return jwt;
    }

    /**
     * Returns null if the file is missing or unreadable, the "jwt" key is absent, the value is not
     * a JSON string, or reading fails.
     */
    private static String loadJwt() {
        try {
            File file = FileUtils.getFile(DEFAULT_JWT_PATH);
            if (!file.exists() || !file.canRead()) {
                LOGGER.error("not found jwt file");
                return null;
            }
            JsonNode rootNode = JsonUtil.getMapper().readTree(file);
            if (rootNode == null || rootNode.get(JWT_KEY) == null) {
                return null;
            }
            return rootNode.get(JWT_KEY).textValue();
        } catch (IOException e) {
            LOGGER.error("read jwt file failed", e);
        }
        return null;
    }

}
