/*
 * Gives the running process its ports, MQ and IR addresses, database types and socket paths, read
 * from the app version file through a shared AppVersionJson. getInstance rebuilds the singleton
 * whenever the file's modification time differs from the one recorded at the last build, so edits
 * to the file are picked up on the next call. When the Kubernetes deployment sets a local port,
 * the instance runs in container mode. The file is then not parsed, and each method that would
 * read it answers from the environment, a fixed value, or null or empty instead.
 */
package com.huawei.bsp.deploy.util;

import com.huawei.bsp.deploy.constanst.FwConstanst;
import com.huawei.bsp.deploy.exception.DeployException;
import com.huawei.bsp.deploy.model.Database;
import com.huawei.bsp.deploy.model.IpPortPair;
import com.huawei.bsp.deploy.model.ProcessInfo;
import com.huawei.bsp.deploy.model.ResourceMeta;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.util.FilePropertyUtil;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;

public final class AppVersionUtil {

    private static final OssLog LOGGER = OssLogFactory
            .getLogger(AppVersionUtil.class);

    private static final String UDS_SERVER_NAME = "ir";

    /**
     * Resolved once when the class loads, from the APP_CONF_FILE key with DefaultEnvUtil's path as
     * the fallback.
     */
    private static final String APP_CONF_FILE = SystemUtil.getProperty(
            FwConstanst.Env.APP_CONF_FILE, DefaultEnvUtil.getAppConfFile());

    private static final AtomicLong LAST_APP_VERSION_TIME = new AtomicLong(0);

    private static final Object LAST_APP_VERSION_TIME_LOCK = new Object();

    private static volatile AppVersionUtil instance;

    private AppVersionJson appVersion;

    private boolean isInContainer = false;

    /**
     * appVersion stays null in container mode; every method below that reads it checks
     * isInContainer first.
     */
    private AppVersionUtil(final String appVersionPath) {

        String localPort = SystemEnvVarFromK8SDeployment.getLocalPort();

        if (localPort != null && !localPort.trim().isEmpty()) {
            isInContainer = true;
            return;
        }

        try {
            appVersion = new AppVersionJson(appVersionPath);
        } catch (DeployException e) {
            LOGGER.error("loading app version file failed. Please check this file.");
        }

    }

    public static AppVersionUtil getInstance() {
        // The time is read before taking the lock. If no instance exists yet, or the time differs
        // from the last one recorded, a new instance reparses the file and the new time is stored.
        // This happens under one lock, so two threads do not both rebuild for the same change.
        final long lastModifiedTime = getFileLastModifiedTimeOrZero(APP_CONF_FILE);
        synchronized (LAST_APP_VERSION_TIME_LOCK) {
            if (instance == null
                    || LAST_APP_VERSION_TIME.longValue() != lastModifiedTime) {
                instance = new AppVersionUtil(APP_CONF_FILE);
                LAST_APP_VERSION_TIME.set(lastModifiedTime);
            }
        }

        return instance;
    }

    public static String getProcessName() {

        return DefaultEnvUtil.getProcessName();
    }

    public String getProcessLocalPort(String processName) {

        if (isInContainer) {
            return SystemEnvVarFromK8SDeployment.getLocalPort();
        }

        // Looks up the "local" endpoint of the named process; an unknown process, or one without a
        // local field, gives an empty string.
        ProcessInfo processInfo = appVersion.getProcessInfo(processName);
        if (processInfo != null) {
            Map<String, IpPortPair> pair = processInfo.getValue();
            IpPortPair value = pair.get("local");
            if (value != null) {
                return value.getPort();
            }
        }
        LOGGER.error("can not find port for local.");
        return "";
    }

    public IpPortPair getProcessIRAddress(String processName) {

        if (isInContainer) {
            String irHost = SystemEnvVarFromK8SDeployment.getHostIP();
            // In container mode the IR address is the host IP with a fixed port, not read from any
            // file.
            String irPort = "32018";
            return new IpPortPair(irHost, irPort);
        }

        ProcessInfo processInfo = appVersion.getProcessInfo(processName);
        if (processInfo != null) {
            Map<String, IpPortPair> pair = processInfo.getValue();
            // Returns the endpoint stored under the field "IR", or null if that field is absent.
            return pair.get("IR");
        }
        return null;
    }

    public List<IpPortPair> getProcessMQAddress(String processName) {

        if (isInContainer) {
            return null;
        }

        ProcessInfo processInfo = appVersion.getProcessInfo(processName);
        if (processInfo != null) {
            return processInfo.getMQAddress();
        }
        LOGGER.error("can not find port for MQ.");
        return null;
    }

    public String getDbType() {

        if (isInContainer) {
            return new DBType().getDbType();
        }

        Collection<Database> allDb = appVersion.getAllDataBase();
        if (!allDb.isEmpty()) {
            // The map behind getAllDataBase is a ConcurrentHashMap, so the first database is
            // whichever it iterates first, not the first in the file. This only matters when the
            // databases differ in type.
            return allDb.iterator().next().getType();
        }

        LOGGER.error("no use database");
        return "";
    }

    public List<String> getDbTypes() {
        if (isInContainer) {
            return new DBType().getDbTypes();
        }

        // The list has one entry per database, so two databases of the same type give that type
        // twice; an empty list means no databases.
        List<String> listDBType = new LinkedList<String>();
        Collection<Database> allDb = appVersion.getAllDataBase();
        if (!allDb.isEmpty()) {
            Iterator<Database> it = allDb.iterator();
            while (it.hasNext()) {
                Database dbaseInstace = it.next();
                String dbType = dbaseInstace.getType();
                listDBType.add(dbType);
            }
        } else {
            LOGGER.error("no use database");
        }
        return listDBType;
    }

    public ResourceMeta getResourceMeta(String resourceName) {
        if (isInContainer) {
            return null;
        }
        // Resources are looked up under the current process name from DefaultEnvUtil, not under a
        // process the caller chooses.
        return appVersion.getResourceMeta(getProcessName(),
                resourceName);
    }

    // ///////////////////////////////////
    // getFileLastModifiedTimeOrZero
    // purpose：get AppVersion file last modified time
    // ///////////////////////////////////
    private static long getFileLastModifiedTimeOrZero(
            final String appConfFile) {

        if (appConfFile == null) {
            return 0;
        }

        return FilePropertyUtil.getFilelastModifiedTime(new File(appConfFile));
    }

    public String getAppNameVersionCombine() {
        SystemEnvVariablesImpl systemEnvVariablesImpl = new SystemEnvVariablesImpl();
        String appName = systemEnvVariablesImpl.getAppName();
        String version = DefaultEnvUtil.getAppVersion();
        // The result is empty only when both parts are blank; if just one is blank they are still
        // joined with "@". For example, appName "svc" with a null version gives "svc@null".
        if (StringUtils.isBlank(appName) && StringUtils.isBlank(version)) {
            return "";
        } else {
            return appName + "@" + version;
        }
    }

    public boolean isTransferUds(String resourceName) {
        // Goes through getInstance, so a changed file is reloaded first. The name is lowercased
        // because AppVersionJson stores resource keys in lowercase.
        AppVersionUtil appVersionUtil = getInstance();
        ResourceMeta meta = appVersionUtil.getResourceMeta(resourceName
                .toLowerCase(Locale.ENGLISH));
        if (meta == null || StringUtils.isBlank(meta.getUds())) {
            return false;
        } else {
            return true;
        }
    }

    public String getUdsPathClient() {
        AppVersionUtil appVersionUtil = getInstance();
        String appNameVersion = appVersionUtil.getAppNameVersionCombine();
        // The client socket is the resource named "<appName>@<version>" in lowercase.
        ResourceMeta meta = appVersionUtil.getResourceMeta(appNameVersion.toLowerCase(Locale.ENGLISH));
        if (meta == null || StringUtils.isBlank(meta.getUds())) {
            return "";
        } else {
            return meta.getUds();
        }
    }

    public String getUdsPathServer() {
        // Uses the static instance directly rather than getInstance, so no reload check runs here;
        // the server socket is the resource named "ir".
        ResourceMeta meta = instance.getResourceMeta(UDS_SERVER_NAME.toLowerCase(Locale.ENGLISH));
        if (meta == null || StringUtils.isBlank(meta.getUds())) {
            return "";
        } else {
            return meta.getUds();
        }
    }
    
    public String getHOFSUDSSock() {
        if (isInContainer) {
            return "";
        }
        return this.appVersion.getHOFSUDSSock();
    }
}
