/*
 * Declares the getters through which code obtains install roots, log, temp and share directories,
 * socket roots, process identity and language settings; subclasses decide where the values come
 * from. AppVersionJson uses an implementation's getUdsRoot and getOssuserUdsRoot to build socket
 * paths.
 */
package com.huawei.bsp.deploy.def;

public abstract class SystemEnvVariables {

    public abstract String getOssRoot();

    public abstract String getAppRoot();

    public abstract String getSslRoot();

    public abstract String getOssPubRoot();

    public abstract String getAppLogDir();

    public abstract String getAppTmpDir();

    public abstract String getAppShareDir();

    public abstract String getRuntimeCenterPath();

    public abstract String getKernelRtspPath();

    public abstract String getThirdPartyPath();

    public abstract String getProcessName();

    public abstract String getLocalHostFloatServerName();

    public abstract String getOssLang();

    public abstract String getPidFile();

    /**
     * This is the only non-abstract getter; it returns null unless a subclass overrides it.
     */
    public String getHelpConfRoot() {
        return null;
    }

    public abstract String getAppConfFile();
    
    public abstract String getUdsRoot();
    
    public abstract String getProcessInstanceId();
    
    public abstract String getOssuserUdsRoot();
    
    public abstract String getAppName();

    public abstract String getNodeId();
}
