package com.huawei.bsp.encrypt.cbb.impl;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.io.File;

/**
 * get OSS environment parameter of key store
 */

public final class DefaultEnvUtil {

    private static final OssLog LOGGER = OssLogFactory.getLogger(DefaultEnvUtil.class);

    private static final String ROOT_KEY_HOME = "ROOT_KEY_HOME";

    private static final String WORK_KEY_HOME = "WORK_KEY_HOME";

    private static final String CIPHER_ROOT = "CIPHER_ROOT";

    private static final String OSS_ROOT = "OSS_ROOT";

    private static final String APP_ROOT = "APP_ROOT";

    private static final String KEY_FOLDER = "/etc/cipher";

    private DefaultEnvUtil() {
    }

    /**
     * Resolve the root key directory from the system property "ROOT_KEY_HOME",
     * then the environment variable "CIPHER_ROOT", then the environment
     * variable "OSS_ROOT" or the deployed OSS root. If all fail, throw an
     * exception.
     * 
     * @return the default root of key
     */
    public static String getRootKeyHome() {
        // Resolution order is the system property ROOT_KEY_HOME, then env CIPHER_ROOT, then env
        // OSS_ROOT, then the deployed OSS root.
        String prop = System.getProperty(ROOT_KEY_HOME);
        // CIPHER_ROOT is checked before OSS_ROOT
        if (prop == null) {
            prop = System.getenv(CIPHER_ROOT);
            if (null == prop) {
                LOGGER.error("Param CIPHER_ROOT does not exist.");
            } else {
                File file = new File(prop);
                // A missing CIPHER_ROOT directory is only logged. The value is still returned and
                // OSS_ROOT is not tried.
                if (!file.exists()) {
                    LOGGER.error("CIPHER_ROOT path does not exist.");
                }
            }
        } else {
            // The ROOT_KEY_HOME property and the OSS roots get "/etc/cipher" appended. CIPHER_ROOT
            // is used as given.
            prop = prop + KEY_FOLDER;
        }
        if (prop == null) {
            prop = System.getenv(OSS_ROOT);
            // if not set in script, use default configuration
            if (prop == null) {
                prop = com.huawei.bsp.deploy.util.DefaultEnvUtil.getOssRoot();
            }
            if (prop != null) {
                prop = prop + KEY_FOLDER;
            }
        }
        if (prop == null) {
            // Fatal
            throw new IllegalArgumentException("OSS_ROOT not properly set.");
        }
        return prop;
    }

    /**
     * work key path
     */
    public static String getWorkKeyHome() {
        String prop = System.getProperty(WORK_KEY_HOME);
        if (prop == null) {
            prop = System.getenv(APP_ROOT);
            if (null == prop) {
                LOGGER.error("Param APP_ROOT does not exist.");
            } else {
                File file = new File(prop);
                if (!file.exists()) {
                    // A missing APP_ROOT directory is only logged, and the path is still returned.
                    LOGGER.error("APP_ROOT path does not exist.");
                }
            }
        }
        if (prop == null) {
            // Fatal
            throw new IllegalArgumentException("APP_ROOT not properly set.");
        }
        // Unlike getRootKeyHome, "/etc/cipher" is appended whether the value came from the
        // WORK_KEY_HOME property or from APP_ROOT.
        return prop + KEY_FOLDER;
    }
}
