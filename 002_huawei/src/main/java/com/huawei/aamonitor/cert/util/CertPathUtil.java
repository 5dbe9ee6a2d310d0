package com.huawei.aamonitor.cert.util;

import com.huawei.aamonitor.util.EnvsUtil;
import com.huawei.aamonitor.util.file.AAMFileUtil;

/**
 * cert path
 *
 */
public final class CertPathUtil {
    /**
     * Construct cert path util.
     */
    private CertPathUtil() {
    }

    /**
     * Get all etcd ssl cert path.
     * @return etcd ssl cert path
     */
    public static String getSslFolder() {
        // Etcd folders sit under the etcd root and monitor folders under the monitor root. Each
        // path is passed through getCanonicalPath before it is returned.
        String path = EnvsUtil.getEtcdRoot() + "/ssl";
        return AAMFileUtil.getCanonicalPath(path);
    }

    /**
     * Get etcd ca keystore path.
     * @return etcd ca keystore path
     */
    public static String getCaFolder() {
        String path = EnvsUtil.getEtcdRoot() + "/ca";
        return AAMFileUtil.getCanonicalPath(path);
    }

    /**
     * Get monitor tmp path.
     * @return monitor tmp path
     */
    public static String getTmpFolder() {
        String path = EnvsUtil.getMonitorRoot() + "/tmp";
        return AAMFileUtil.getCanonicalPath(path);
    }

    /**
     * Get monitor cert keystore path, exclude etcd ca keystore path.
     * @return monitor cert keystore path
     */
    public static String getMonitorKeystoreFolder() {
        // The etcd CA keystore is under getCaFolder, not here.
        String path = EnvsUtil.getMonitorRoot() + "/keystore";
        return AAMFileUtil.getCanonicalPath(path);
    }

    /**
     * Get monitor conf path.
     * @return monitor conf path
     */
    public static String getMonitorConfFolder() {
        String path = EnvsUtil.getMonitorRoot() + "/conf";
        return AAMFileUtil.getCanonicalPath(path);
    }
}
