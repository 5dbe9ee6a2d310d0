package com.huawei.bsp.deploy.util;

import java.util.Properties;

/**
 * Static pass-throughs to java.lang.System, so every property, environment and exit call goes
 * through one class.
 */
public class SystemUtil {

    /**
     * Gets the system property indicated by the specified key.
     * 
     * @param key
     * @return the system property
     */
    public static String getProperty(String key) {
        return System.getProperty(key);
    }

    /**
     * Gets the system property indicated by the specified key.
     * 
     * @param key
     * @param defautValue
     * @return the system property
     */
    public static String getProperty(String key, String defautValue) {
        return System.getProperty(key, defautValue);
    }
    
    /**
     * 
     * @return the system properties
     */
    public static Properties getProperties() {
        return System.getProperties();
    }


    /**
     * Gets an environment variable
     * 
     * @param name
     *            The name of an environment variable
     * @return The value of an environment variable
     */
    public static String getenv(String name) {
        // Returns null when the variable is unset. The SystemEnvVariables getters rely on that
        // null to detect a missing setting.
        return System.getenv(name);
    }

    /**
     * Terminates the currently running Java Virtual Machine. The argument serves as a status code; by convention, a nonzero status code
     * indicates abnormal termination. This method calls the exit method in class Runtime. This method never returns normally.
     * <code>Runtime.getRuntime().exit(status)</code>
     * 
     * @param status
     */
    public static void exit(int status) {
        System.exit(status);
    }

    /**
     * Sets the system property indicated by the specified key.
     * 
     * @param key
     * @param value
     */
    public static void setProperty(String key, String value) {
        System.setProperty(key, value);
    }

    public static boolean isIpV6Env () {
        // Only the exact value "6" selects IPv6. Unset, "v6" or " 6" all count as IPv4.
        String ip = getenv("IP_VERSION");
        if (ip != null) {
            if ("6".equals(ip)) {
                return true;
            }
        }

        return false;
    }
}
