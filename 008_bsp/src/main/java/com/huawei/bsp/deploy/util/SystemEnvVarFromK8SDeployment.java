package com.huawei.bsp.deploy.util;

import java.io.File;

public class SystemEnvVarFromK8SDeployment {

    public static String getLocalPort() {
        return SystemUtil.getenv("CONTAINER_PORT");
    }

    public static String getHostIP() {
        return SystemUtil.getenv("HOSTING_SERVER_IP");
    }

    /**
     * dbType maybe databases, redis singles
     * Get appversion by dbType from SystemEnvVariablesImpl appversion
     * Return the path of the appversion file under etc/sysconf/dbType
    */
    public static String getDBPath(String dbType) {
        // A new instance per call, so the app root is read again each time.
        SystemEnvVariablesImpl systemEnvVariablesImpl = new SystemEnvVariablesImpl();
        // Example: getDBPath("redis") gives <app root>/etc/sysconf/redis/appversion.
        String dbPath = systemEnvVariablesImpl.getAppRoot() 
                        + File.separator + "etc" 
                        + File.separator + "sysconf"
                        + File.separator + dbType;
        return dbPath + File.separator + "appversion";
    }

}
