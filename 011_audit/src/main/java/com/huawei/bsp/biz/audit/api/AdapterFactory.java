/*
 * Lazily finds and caches one AuditFileDigest and one IPki implementation through Java's
 * ServiceLoader. Each public getter reads its volatile field without locking. Only on null does it
 * enter a synchronized init method, which checks again before loading, so that once a load
 * succeeds every later call returns the same cached instance. Loading walks the thread context
 * class loader and its parents, then this class's own loader, and returns the first provider
 * found.
 */
package com.huawei.bsp.biz.audit.api;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.util.Iterator;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

/**
 * @desc 服务加载, 装配加解密工具
 */
public final class AdapterFactory {
    private static final OssLog LOGGER = OssLogFactory.getLogger(AdapterFactory.class);

    /**
     * 审计文件摘要适配
     */
    private static volatile AuditFileDigest auditFileDigest;

    private static volatile IPki pki;

    private AdapterFactory() {
    }

    /**
     * 获取审计文件摘要适配类
     *
     * @return AuditFileDigest
     */
    public static AuditFileDigest getAuditFileDigest() {
        if (auditFileDigest == null) {
            return initAuditFileDigest();
        }
        return auditFileDigest;
    }

    /**
     * 获取PKI适配类
     *
     * @return IPki
     */
    public static IPki getPki() {
        if (pki == null) {
            return initPki();
        }
        return pki;
    }

    /**
     * If loading throws, the field stays null, so the next call to the getter tries the whole
     * search again.
     */
    private static synchronized AuditFileDigest initAuditFileDigest() {

        if (auditFileDigest == null) {
            auditFileDigest = loadClass(AuditFileDigest.class);
        }
        return auditFileDigest;

    }

    private static synchronized IPki initPki() {

        if (pki == null) {
            pki = loadClass(IPki.class);
        }
        return pki;
    }
    private static synchronized <T> T loadClass(Class<T> clasz) {
        for (ClassLoader classLoader = Thread.currentThread().getContextClassLoader(); classLoader != null;
             classLoader = classLoader.getParent()) {
            T impl = loadClass(clasz, classLoader);
            if (impl != null) {
                LOGGER.warn("load {} cl={}", clasz.getName(), classLoader);
                return impl;
            }
        }

        ClassLoader thisClassLoader = AdapterFactory.class.getClassLoader();
        T impl = loadClass(clasz, thisClassLoader);
        if (impl != null) {
            LOGGER.warn("load {} cl={}", clasz.getName(), thisClassLoader);
            return impl;
        }

        // Reached only when no loader yields a provider, and the error passes straight out to
        // callers of the getters.
        throw new ServiceConfigurationError(clasz.getName() + " not found.");
    }

    private static <T> T loadClass(Class<T> clasz, ClassLoader classLoader) {
        Iterator<T> iter = ServiceLoader.load(clasz, classLoader).iterator();
        if (iter.hasNext()) {
            try {
                // Only the first listed provider is used; an error while creating it is logged and
                // turned into null so the caller moves on to the next loader.
                return iter.next();
            } catch (Throwable e) {
                LOGGER.error("load {} error, classloader {}.", clasz.getName(), classLoader);
                return null;
            }
        }
        return null;
    }
}
