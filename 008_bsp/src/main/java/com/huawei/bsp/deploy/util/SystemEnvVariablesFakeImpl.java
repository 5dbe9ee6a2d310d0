/*
 * Resolves deployment directories and process identifiers for a run inside a servlet container,
 * where the base directory comes from the catalina.base system property rather than from
 * environment variables. Each getter caches its value in its field the first time it yields
 * non-null. Most paths are built by appending fixed subdirectories to getOssRoot and then
 * normalising them through getCanonicalPath. The process and float server names are fixed strings,
 * while the pid file, instance id, application name and node id still come from environment
 * variables. A field left null, because the source is missing or resolution failed, is resolved
 * again on the next call.
 */
package com.huawei.bsp.deploy.util;

import com.huawei.bsp.deploy.def.SystemEnvVariables;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SystemEnvVariablesFakeImpl extends SystemEnvVariables {

    private static final OssLog LOGGER = OssLogFactory.getLogger(SystemEnvVariablesFakeImpl.class);
    private String ossRoot = null;
    private String sslRoot = null;
    private String appRoot = null;
    private String appLogDir = null;
    private String runtimeDir = null;
    private String appTmpDir = null;
    private String appShareDir = null;
    private String kernelRtspDir = null;
    private String thirdPartyDir = null;
    private String pidFile = null;
    private String ossPubRoot = null;
    private String appConfFile = null;
    private String udsRoot = null;
    private String ossuserUdsRoot = null;
    private String processInstanceId = null;
    private String appName = null;
    private String nodeId = null;
    /**
     * Matches file names ending in three dot-separated digit groups plus .json, e.g. 1.2.3.json or
     * app-10.0.2.json; find() with the $ anchor checks only the suffix, so any prefix is allowed.
     */
    private static final Pattern PAT = Pattern.compile("\\d+\\.\\d+\\.\\d+\\.json$");

    @Override
    public String getOssRoot() {
        // A null field means not yet resolved; if catalina.base is unset the result stays null and
        // the property is read again on every call.
        if (ossRoot == null) {
            ossRoot = System.getProperty("catalina.base");
            ossRoot = getCanonicalPath(ossRoot);
        }
        return ossRoot;
    }

    @Override
    public String getAppRoot() {
        if (appRoot == null) {
            // Same source as getOssRoot, so both roots resolve to the same canonical directory.
            appRoot = System.getProperty("catalina.base");
            appRoot = getCanonicalPath(appRoot);
        }
        return appRoot;
    }

    @Override
    public String getSslRoot() {
        if (sslRoot == null) {
            // Canonicalising drops the trailing separator, e.g. base /opt/app builds
            // /opt/app/etc/ssl/ and, with no links involved, returns /opt/app/etc/ssl.
            sslRoot = getOssRoot() + File.separator + "etc" + File.separator + "ssl" + File.separator;
            sslRoot = getCanonicalPath(sslRoot);
        }
        return sslRoot;
    }

    @Override
    public String getOssPubRoot() {
        if (ossPubRoot == null) {
            // Unlike the sibling paths this one is not canonicalised, so it keeps its trailing
            // separator, e.g. /opt/app/etc/pub/.
            ossPubRoot = getOssRoot() + File.separator + "etc" + File.separator + "pub" + File.separator;
        }

        return ossPubRoot;
    }

    @Override
    public String getAppLogDir() {
        if (appLogDir == null) {
            appLogDir = getOssRoot() + File.separator + "var" + File.separator;
            appLogDir = getCanonicalPath(appLogDir);

        }
        return appLogDir;
    }

    @Override
    public String getAppTmpDir() {
        if (appTmpDir == null) {
            appTmpDir = getOssRoot() + File.separator + "tmp" + File.separator;
            appTmpDir = getCanonicalPath(appTmpDir);

        }
        return appTmpDir;
    }

    @Override
    public String getAppShareDir() {
        if (appShareDir == null) {
            appShareDir = getOssRoot() + File.separator + "share" + File.separator;
            appShareDir = getCanonicalPath(appShareDir);
        }
        return appShareDir;
    }

    @Override
    public String getRuntimeCenterPath() {
        if (runtimeDir == null) {
            runtimeDir = getOssRoot() + File.separator + "rtsp" + File.separator + "runtime-center" + File.separator;
            runtimeDir = getCanonicalPath(runtimeDir);
        }
        return runtimeDir;
    }

    @Override
    public String getKernelRtspPath() {
        if (kernelRtspDir == null) {
            kernelRtspDir = getOssRoot() + File.separator + "rtsp" + File.separator + "kernel" + File.separator;
            kernelRtspDir = getCanonicalPath(kernelRtspDir);
        }
        return kernelRtspDir;
    }

    @Override
    public String getThirdPartyPath() {
        if (thirdPartyDir == null) {
            thirdPartyDir = getOssRoot() + File.separator + "rtsp" + File.separator + "3rdparty" + File.separator;
            thirdPartyDir = getCanonicalPath(thirdPartyDir);
        }
        return thirdPartyDir;
    }

    @Override
    public String getProcessName() {
        return "localhost-process";
    }

    @Override
    public String getLocalHostFloatServerName() {
        return "localhost-float-server";
    }

    @Override
    public String getOssLang() {
        // Locale.toString gives the language_COUNTRY form, e.g. en_US, and it is recomputed on
        // each call.
        return Locale.getDefault().toString();
    }

    @Override
    public String getPidFile() {
        if (pidFile == null) {
            // The pid file still comes from the PID_FILE environment variable; a missing variable
            // or missing file only logs an error.
            pidFile = SystemUtil.getenv("PID_FILE");
            if (null == pidFile) {
                LOGGER.error("Param PID_FILE does not exist.");
            } else {
                File file = new File(pidFile);
                if (!file.exists()) {
                    LOGGER.error("PID_FILE does not exist.");
                }
            }
            // A file that does not exist is still canonicalised and cached; a null variable stays
            // null and is read again next call.
            pidFile = getCanonicalPath(pidFile);
        }
        return pidFile;

    }

    @Override
    public String getAppConfFile() {
        if (appConfFile == null) {
            // first file in etc/sysconf named like "x.y.z.json"
            File dir = new File(getOssRoot() + File.separator + "etc" + File.separator + "sysconf" + File.separator);
            // listFiles returns null when the directory is missing or cannot be listed, and its
            // order is unspecified, so with several matching files the one returned depends on the
            // file system.
            File[] files = dir.listFiles();
            if (files == null) {
                return appConfFile;
            }
            for (File file : files) {
                if (file.isFile()) {
                    Matcher matcher = PAT.matcher(file.getName());
                    if (matcher.find()) {
                        // The match is returned directly and not stored in appConfFile, so each
                        // call lists the directory again.
                        return getCanonicalPath(file.getPath());
                    }

                }
            }

        }
        return appConfFile;
    }

    /**
     * Returns null for null input, and logs and returns null when canonical resolution throws, so
     * every getter passes null on instead of throwing.
     */
    private String getCanonicalPath(String inPath) {
        String path = null;
        try {
            if (inPath != null) {
                File file = new File(inPath);
                path = file.getCanonicalPath();
            }
        } catch (IOException e) {
            LOGGER.error("file.getCanonicalPath() IOException!");
        }
        return path;
    }


    @Override
    public String getUdsRoot() {
        if (udsRoot == null) {
            udsRoot = getOssRoot() + File.separator +"uds" + File.separator + "hiro";
            udsRoot = getCanonicalPath(udsRoot);
        }
        return udsRoot;
    }

    @Override
    public String getProcessInstanceId() {
        if (processInstanceId == null) {
            // Not canonicalised; a missing variable logs an error on every call because the null
            // is never cached.
            processInstanceId = SystemUtil.getenv("PROCESS_INSTANCE_ID");
            if (null == processInstanceId) {
                LOGGER.error("Param PROCESS_INSTANCE_ID does not exist");
            }
        }
        return processInstanceId;
    }

    @Override
    public String getOssuserUdsRoot() {
        if (ossuserUdsRoot == null) {
            ossuserUdsRoot = getOssRoot() + File.separator +"uds" + File.separator + "uds_ossuser";
            ossuserUdsRoot = getCanonicalPath(ossuserUdsRoot);
        }
        return ossuserUdsRoot;
    }

    @Override
    public String getAppName() {
        if (appName == null) {
            // No error is logged when APP_NAME is absent; null is returned and the variable is
            // re-read next time.
            appName = SystemUtil.getenv("APP_NAME");
        }
        return appName;
    }

    @Override
    public String getNodeId() {
        if (nodeId == null) {
            nodeId = SystemUtil.getenv("NODE_ID");
        }
        return nodeId;
    }
}
