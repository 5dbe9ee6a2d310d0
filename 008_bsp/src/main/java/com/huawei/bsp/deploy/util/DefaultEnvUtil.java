/*
 * Static accessors for deployment environment settings. Most path and process values are forwarded
 * to one SystemEnvVariables object built at class load from the builder chosen by
 * EnvConfBuilderFactory. App name, version and region are read from environment variables on first
 * use and cached in static fields. The OSS locale is derived once from the language setting and
 * then reused.
 */
package com.huawei.bsp.deploy.util;

import com.huawei.bsp.deploy.def.SystemEnvVariables;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.util.Locale;

public class DefaultEnvUtil {
    private static final OssLog LOGGER = OssLogFactory.getLogger(DefaultEnvUtil.class);

    /**
     * Built once during class initialization, so whichever EnvConfBuilder the factory picks at
     * that moment supplies every later value.
     */
    private static SystemEnvVariables systemEnv = EnvConfBuilderFactory.getBuilderInstance().buildSysEnvVariables();

    private static volatile Locale locale = null;
    private static String appVersion,appName,localRegion;


    /**
     * Only emits a warning; it prints no environment values.
     */
    public static void log() {
        LOGGER.warn("This log method is deprecated."
                + " For security reasons, do not print file absolute path in log files.");
    }

    public static String getOssRoot() {
        return systemEnv.getOssRoot();
    }

    public static String getAppRoot() {
        return systemEnv.getAppRoot();
    }

    public static String getSslRoot() {
        return systemEnv.getSslRoot();
    }

    public static String getOssPubRoot() {
        return systemEnv.getOssPubRoot();
    }

    public static String getAppName() {
        // Caches the variable after the first non-null read; if APP_NAME is unset, the lookup
        // repeats on every call.
        if(appName==null)
            appName= SystemUtil.getenv("APP_NAME");
        return appName;
    }

    public static String getAppVersion() {
        if(appVersion==null)
            appVersion=SystemUtil.getenv("APP_VERSION");
        return appVersion;
    }

    public static String getAppLogDir() {
        return systemEnv.getAppLogDir();
    }

    public static String getAppTmpDir() {
        String strAppTmpDir = systemEnv.getAppTmpDir();
        // Falls back when the setting is null or empty; for example, app root /opt/app gives
        // /opt/app/tmp.
        if (null == strAppTmpDir || strAppTmpDir.isEmpty()) {
            strAppTmpDir = systemEnv.getAppRoot() + "/tmp";
        }
        return strAppTmpDir;
    }

    public static String getAppShareDir() {
        return systemEnv.getAppShareDir();
    }

    public static String getAppConfFile() {
        return systemEnv.getAppConfFile();
    }

    public static String getLocalRegion() {
        if(localRegion==null)
            localRegion=SystemUtil.getenv("REGION_NAME");
        return localRegion;
    }

    public static String getRuntimeCenterRoot() {
        return systemEnv.getRuntimeCenterPath();
    }

    public static String getKernelRtspRoot() {
        return systemEnv.getKernelRtspPath();
    }

    public static String getThirdPartyRoot() {
        return systemEnv.getThirdPartyPath();
    }

    public static String getProcessName() {
        return systemEnv.getProcessName();
    }

    public static String getLocalHostFloatServerName() {
        return systemEnv.getLocalHostFloatServerName();
    }

    public static String getOssLang() {
        return systemEnv.getOssLang();
    }

    public static String getPIDFile() {
        return systemEnv.getPidFile();
    }

    public static Locale getOssLocale() {
        // Double-checked locking: the volatile field lets callers skip the lock once it is set,
        // and the second check inside the lock stops two threads from both building it.
        if (locale == null) {
            synchronized (DefaultEnvUtil.class) {
                if (locale == null) {
                    String lang = getOssLang();
                    String[] tmp = lang.split("_");
                    // Splits on underscore: "zh_CN" gives language zh and country CN, and "en"
                    // gives language en only; parts after a second underscore are ignored.
                    locale = tmp.length > 1 ? new Locale(tmp[0], tmp[1]) : new Locale(tmp[0]);
                }
            }
        }
        return locale;
    }

    public static String getHelpConfRoot() {
        return systemEnv.getHelpConfRoot();
    }
}
