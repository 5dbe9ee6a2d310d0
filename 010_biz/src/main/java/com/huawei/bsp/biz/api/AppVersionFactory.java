/*
 * Finds an AppVersion implementation through the Java ServiceLoader and caches it in a volatile
 * static field using double-checked locking. getAppVersion reads the cache without a lock and only
 * enters the synchronized getAppVersionClass while the cache is still null. That method walks the
 * current thread's context class loader chain from child to parent, then falls back to the
 * factory's own loader, and keeps the first provider it finds. getRestful asks that AppVersion
 * whether to transfer, passing a null name, and returns the "http" rest instance if it says yes,
 * or the default instance otherwise.
 */
package com.huawei.bsp.biz.api;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.roa.util.restclient.Restful;
import com.huawei.bsp.roa.util.restclient.RestfulFactory;

import java.util.Iterator;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

/**
 * AppVersion工厂类
 */
public final class AppVersionFactory {
    private static final OssLog LOGGER = OssLogFactory.getLogger(AppVersionFactory.class);

    /**
     * Volatile so that the value the synchronized loader writes is seen by the unsynchronized read
     * in getAppVersion.
     */
    private static volatile AppVersion appVersion = null;

    private AppVersionFactory() {
    }

    /**
     * 获取AppVersion实例
     *
     * @return com.huawei.bsp.biz.api.AppVersion
     */
    public static AppVersion getAppVersion() {
        if (appVersion == null) {
            return getAppVersionClass();
        }
        return appVersion;
    }

    /**
     * 获取Restful
     *
     * @return com.huawei.bsp.roa.util.restclient.Restful
     */
    public static Restful getRestful() {
        return getAppVersion().isTransferUds(null) ? RestfulFactory.getRestInstance("http") : RestfulFactory.getRestInstance();
    }

    private static synchronized AppVersion getAppVersionClass() {
        // Checked again under the lock because another thread may have stored a provider between
        // the caller's null check and getting the lock.
        if (appVersion == null) {
            for (ClassLoader classLoader = Thread.currentThread().getContextClassLoader(); classLoader != null;
                 classLoader = classLoader.getParent()) {
                AppVersion version = loadClass(classLoader);
                if (version != null) {
                    LOGGER.warn("load appversion {} cl={}", version, classLoader);
                    appVersion = version;
                    return appVersion;
                }
            }

            ClassLoader thisClassLoader = AppVersionFactory.class.getClassLoader();
            AppVersion version = loadClass(thisClassLoader);
            if (version != null) {
                LOGGER.warn("load appversion {} cl={}", version, thisClassLoader);
                appVersion = version;
                return appVersion;
            }
            // Reached when neither the loader chain nor the factory's own loader gives a provider,
            // so callers get an Error instead of null.
            throw new ServiceConfigurationError("AppVersion not found.");
        }
        return appVersion;
    }

    /**
     * Returns at most the first provider listed for this loader. Only iter.next(), where the
     * provider is created, is guarded: any Throwable there is logged and turned into null, so the
     * search moves on to the next loader.
     */
    private static AppVersion loadClass(ClassLoader classLoader) {
        Iterator<AppVersion> iter = ServiceLoader.load(AppVersion.class, classLoader).iterator();
        if (iter.hasNext()) {
            try {
                return iter.next();
            } catch (Throwable e) {
                LOGGER.error("load appversion error, classloader {}.", classLoader);
            }
        }
        return null;
    }
}
