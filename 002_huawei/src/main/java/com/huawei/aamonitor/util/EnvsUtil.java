/*
 * Resolves and caches the monitor, etcd, cipher and common root directories. Each comes from an
 * environment variable, or from the cipher root for the common root. A value must exist on disk
 * and its canonical path must begin with a fixed install prefix. The getters are static
 * synchronized and share the class lock. Only accepted values are cached, so each later call
 * re-reads the environment until one passes.
 */
package com.huawei.aamonitor.util;

import com.huawei.aamonitor.util.file.AAMFileUtil;
import com.huawei.aamonitor.util.log.LogbackUtil;
import com.huawei.bsp.deploy.util.SystemUtil;

import java.io.File;

import org.apache.logging.log4j.Logger;

public final class EnvsUtil
{
    private static final Logger LOGGER = LogbackUtil.getInstance();

    /**
     * Each field stays null until its getter accepts a path, and is then returned as-is on every
     * later call.
     */
    private static String monitorRoot;

    private static String etcdRoot;

    private static String cipherRoot;

    private static String commonRoot;

    private EnvsUtil()
    {
    }

    /**
     * 获取monitorRoot目录
     *
     * @return monitorRoot
     */
    public static synchronized String getMonitorRoot()
    {
        if (monitorRoot != null)
        {
            return monitorRoot;
        }
        String miRoot = SystemUtil.getenv("MONITOR_ROOT");
        if (miRoot == null)
        {
            LOGGER.error("Param MONITOR_ROOT does not exist.");
            // Failures return null without caching, so the next call checks the environment again.
            return null;
        }
        File file = new File(miRoot);
        if (!file.exists())
        {
            LOGGER.error("MONITOR_ROOT path does not exist.");
            return null;
        }
        // Canonicalizing first resolves ".." and symbolic links, so the prefix test runs on the
        // real location rather than on the raw text.
        String mRoot = AAMFileUtil.getCanonicalPath(miRoot);
        if (!mRoot.startsWith("/opt/arbitration-monitor"))
        {
            LOGGER.error("MONITOR_ROOT not in secure path");
            return null;
        }
        monitorRoot = mRoot;

        LOGGER.info("MONITOR_ROOT is [{}]", monitorRoot);
        return monitorRoot;
    }

    /**
     * 获取etcd根目录
     *
     * @return etcdRoot
     */
    public static synchronized String getEtcdRoot()
    {
        if (etcdRoot == null)
        {
            String eiRoot = SystemUtil.getenv("ETCD_ROOT");
            if (eiRoot == null)
            {
                LOGGER.error("Param ETCD_ROOT does not exist.");
                return null;
            }
            File file = new File(eiRoot);
            if (!file.exists())
            {
                return null;
            }
            String eRoot = AAMFileUtil.getCanonicalPath(eiRoot);
            // On a prefix mismatch only an error is logged. etcdRoot stays null, the info line
            // prints null, and null is returned.
            if (!eRoot.startsWith("/opt/arbitration-etcd"))
            {
                LOGGER.error("ETCD_ROOT not in secure path");
            }
            else
            {
                etcdRoot = eRoot;
            }

            LOGGER.info("ETCD_ROOT is [{}]", etcdRoot);
        }
        return etcdRoot;
    }

    /**
     * 获取cipherRoot目录
     *
     * @return cipherRoot
     */
    public static synchronized String getCipherRoot()
    {
        if (cipherRoot == null)
        {
            String ciRoot = SystemUtil.getenv("CIPHER_ROOT");
            if (ciRoot == null)
            {
                LOGGER.error("Param CIPHER_ROOT does not exist.");
                return null;
            }
            File file = new File(ciRoot);
            if (!file.exists())
            {
                // A missing path returns null without logging, unlike a missing variable.
                return null;
            }
            String cRoot = AAMFileUtil.getCanonicalPath(ciRoot);
            if (!cRoot.startsWith("/opt/arbitration-common"))
            {
                LOGGER.error("CIPHER_ROOT not in secure path");
            }
            else
            {
                cipherRoot = cRoot;
            }
        }
        return cipherRoot;
    }

    /**
     * 获取 common目录
     *
     * @return commonRoot
     */
    public static synchronized String getCommonRoot()
    {
        if (commonRoot == null)
        {
            // This call fills the cipherRoot field that the next step reads. It is reentrant under
            // the same class lock, since both methods are static synchronized.
            String ciRoot = getCipherRoot();
            if (org.apache.commons.lang3.StringUtils.isEmpty(ciRoot))
            {
                LOGGER.error("Param CIPHER_ROOT does not exist.");
                return null;
            }
            // The common root is the cipher root's parent. For example,
            // "/opt/arbitration-common/cipher" canonicalizes to "/opt/arbitration-common", which
            // passes the prefix test.
            String cRoot = AAMFileUtil.getCanonicalPath(cipherRoot + File.separator + "..");
            if (!cRoot.startsWith("/opt/arbitration-common"))
            {
                LOGGER.error("CIPHER_ROOT not in secure path");
                return null;
            }
            else
            {
                commonRoot = cRoot;
            }
            LOGGER.info("COMMON_ROOT is [{}]", commonRoot);
        }
        return commonRoot;
    }
}
