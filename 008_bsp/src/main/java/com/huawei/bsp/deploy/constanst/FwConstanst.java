/*
 * Holds string keys in two groups. Env holds the keys for install paths and process identity;
 * APP_CONF_FILE, for instance, is the key AppVersionUtil passes to SystemUtil.getProperty to
 * locate the app version file. APPVERSION names top-level fields of that JSON file, and
 * AppVersionJson reads databases, processes, fileVersion and hofs through these constants.
 * Changing a value therefore changes which key or field is read.
 */
package com.huawei.bsp.deploy.constanst;

public final class FwConstanst {

    /**
     * Each value is a key string, not the path itself; the path comes from whatever lookup is done
     * with the key.
     */
    public static class Env {

        public static final String OSS_ROOT = "OSS_ROOT";

        public static final String APP_ROOT = "APP_ROOT";

        public static final String SSL_ROOT = "SSL_ROOT";

        public static final String OSS_PUB_ROOT = "OSS_PUB_ROOT";

        public static final String OSS_SYSCONF_ROOT = "OSS_SYSCONF_ROOT";

        public static final String APP_LOG_DIR_PATH = "_APP_LOG_DIR";

        public static final String APP_TMP_DIR_PATH = "_APP_TMP_DIR";

        public static final String APP_SHARE_DIR_PATH = "_APP_SHARE_DIR";

        public static final String APP_CONF_FILE = "APP_CONF_FILE";

        public static final String RUNTIME_CENTER_PATH = "RUNTIME_CENTER_PATH";

        public static final String KERNEL_RTSP_PATH = "KERNEL_RTSP_PATH";

        public static final String THIRD_PART_PATH = "THIRD_PART_PATH";

        public static final String LOCALHOST_FLOATSERVERNAME = "LOCALHOST_FLOATSERVERNAME";

        public static final String APP_VERSION = "APP_VERSION";
        
        public static final String APP_NAME = "APP_NAME";

        public static final String NODE_ID = "NODE_ID";

        public static final String OSS_LANG = "OSS_LANG";
        
        public static final String PID_FILE = "PID_FILE";
        
        public static final String REGION_NAME = "REGION_NAME";
        
        public static final String UDS_ROOT = "UDS_ROOT";

        public static final String UDS_ROOT_OSSUSER = "UDS_ROOT_OSSUSER";
        
        public static final String PROCESS_INSTANCE_ID = "PROCESS_INSTANCE_ID";
    }

    /**
     * These are JSON field names matched exactly by JsonNode.get, so their case must agree with
     * the file.
     */
    public static final class APPVERSION {

        public static final String FILE_VERSION = "fileVersion";

        public static final String DATABASES = "databases";

        public static final String PROCESSES = "processes";
        
        public static final String RESOURCE = "resources";
        
        public static final String HOFS = "hofs";
    }


}
