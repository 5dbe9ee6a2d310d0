/*
 * Lazily finds one implementation each of CertClient, IRestful and ITokenCms through ServiceLoader
 * and caches it. Each public getter reads a volatile field and enters a synchronized loader only
 * while that field is null. The loader checks again before loading, so concurrent first calls load
 * once and later calls take no lock. Lookup tries the thread's context class loader and its
 * parents, then this class's loader, then the rtsp loader. If none yields an implementation,
 * ServiceConfigurationError is thrown and nothing is cached, so the next call retries.
 */
package com.huawei.cloudsop.common.tokenhelper.api;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.util.Iterator;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

/**
 * 负责适配器获取的工厂类
 *
 */
public final class AdapterFactory {

    private static final OssLog LOGGER = OssLogFactory.getLogger(AdapterFactory.class);

    /**
     * Volatile so that an instance published inside a synchronized loader is seen fully by threads
     * reading it without the lock.
     */
    private static volatile CertClient certClient;

    private static volatile IRestful restful;

    private static volatile ITokenCms tokenCms;

    private AdapterFactory() {

    }

    /**
     * 获取证书解析类
     */
    public static CertClient getCertClient() {
        if (certClient == null) {
            return getCipherClientClass();
        }
        return certClient;
    }

    /**
     * 获取restful类
     */
    public static IRestful getIRestful() {
        if (restful == null) {
            return getRestfulClass();
        }
        return restful;
    }

    public static ITokenCms getTokenCms() {
        if (tokenCms == null) {
            return getTokenCmsClass();
        }
        return tokenCms;
    }

    private static synchronized CertClient getCipherClientClass() {
        if (certClient == null) {
            certClient = loadClass(CertClient.class);
        }
        return certClient;
    }

    private static synchronized IRestful getRestfulClass() {
        if (restful == null) {
            restful = loadClass(IRestful.class);
        }
        return restful;
    }

    private static synchronized ITokenCms getTokenCmsClass() {
        if (tokenCms == null) {
            tokenCms = loadClass(ITokenCms.class);
        }
        return tokenCms;
    }

    /**
     * 依次从上下文类加载器链、本类加载器和rtsp类加载器中加载实现类
     */
    private static synchronized <T> T loadClass(Class<T> clasz) {
        // The first loader in the chain that yields a provider wins; a parent is asked only when
        // its child returned nothing.
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        while (classLoader != null) {
            T impl = loadClass(clasz, classLoader);
            if (impl != null) {
                LOGGER.warn("load {}, classloader {}", clasz.getName(), classLoader);
                return impl;
            }
            classLoader = classLoader.getParent();
        }
        ClassLoader thisClassLoader = AdapterFactory.class.getClassLoader();
        T impl = loadClass(clasz, thisClassLoader);
        if (impl != null) {
            LOGGER.warn("load {} cl={}", clasz.getName(), thisClassLoader);
            return impl;
        }
        try {
            // Building the rtsp loader scans the file system on first use. A failure here is
            // logged and treated like not found.
            ClassLoader rtspLoader = RtspImplLoader.getInstance().getClassLoader();
            impl = loadClass(clasz, rtspLoader);
            if (impl != null) {
                LOGGER.warn("load {}, rtspLoader {}", clasz.getName(), rtspLoader);
                return impl;
            }
        } catch (Exception e) {
            LOGGER.error("get rtsp classloader failed.", e);
        }
        throw new ServiceConfigurationError(clasz.getName() + " not found.");
    }

    /**
     * Takes only the first provider listed for this loader. If creating it throws, the error is
     * logged and the null result sends the caller on to the next loader.
     */
    private static <T> T loadClass(Class<T> clasz, ClassLoader classLoader) {
        Iterator<T> iter = ServiceLoader.load(clasz, classLoader).iterator();
        if (iter.hasNext()) {
            try {
                return iter.next();
            } catch (Throwable e) {
                LOGGER.error("load {} error, classloader {}.", clasz.getName(), classLoader);
                return null;
            }
        }
        return null;
    }
}
