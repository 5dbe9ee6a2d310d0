package com.huawei.bsp.roa.pool;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * a resource pool keyed by path.
 *
 * @param <T> type of the resources
 */
public class ResourcePool<T> {
    private static final OssLog LOGGER = OssLogFactory.getLogger(ResourcePool.class);//NOSONAR

    /**
     * resources pool.
     */
    protected Map<String, T> resources = new HashMap<>();

    /**
     * read and write locks for resource pool.
     */
    protected final ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * read lock.
     */
    protected final Lock readLock = lock.readLock();

    /**
     * write lock.
     */
    protected final Lock writeLock = lock.writeLock();

    /**
     * the flag which indicate whether the pool has resource with path parameter.
     */
    private boolean hasPathParam = false;

    /**
     * add a resource to pool.
     *
     * @param path     key  of the resource
     * @param resource resource to add
     */
    public void addResource(String path, T resource) {
        // Both branches put, so an existing path is always replaced; only the log level differs.
        writeLock.lock();
        try {
            if (resources.containsKey(path)) {
                resources.put(path, resource);
                LOGGER.warn("override an exist resource:path={}", path);
            } else {
                resources.put(path, resource);
                LOGGER.info("add an new resource:path={}", path);
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * add resources to pool.
     *
     * @param resourceMap resources to add
     */
    public void addResources(Map<String, T> resourceMap) {
        writeLock.lock();
        try {
            // Existing paths are overwritten here without the warning addResource logs.
            resources.putAll(resourceMap);
            LOGGER.info("add  new resources: {}", resourceMap);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * remove a resource from pool.
     *
     * @param path key of the resource
     * @return true if the remove is success else false
     */
    public Boolean removeResource(String path) {
        writeLock.lock();
        try {
            if (resources.containsKey(path)) {
                resources.remove(path);
                LOGGER.warn("remove a resource:path={}", path);
                return true;
            }
            LOGGER.warn("not exist resource:path:path={}", path);
            return false;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * remove some resources from pool.
     *
     * @param paths keys of resources to remove
     * @return always true
     */
    public Boolean removeResources(String[] paths) {
        writeLock.lock();
        try {
            // Missing paths are only logged; the method returns true even if nothing was removed.
            for (String path : paths) {
                if (resources.containsKey(path)) {
                    resources.remove(path);
                    LOGGER.warn("remove a resource:path={}", path);
                } else {
                    LOGGER.warn("can't remove not exist resource:path:path={}", path);
                }
            }
            return true;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * find a resource in pool.
     *
     * @param path key of resource to get
     * @return resource found
     */
    public T getResource(String path) {
        // Runs of slashes collapse before lookup, e.g. "/a//b///c" becomes "/a/b/c". A null path
        // throws NullPointerException before the lock is taken.
        String tempPath = path.replaceAll("[/]{2,}", "/");
        T item = null;
        readLock.lock();
        try {
            item = resources.get(tempPath);
        } finally {
            readLock.unlock();
        }

        return item;
    }

    /**
     * find a resource in pool.
     * the find operation will remove redundant '/'.
     *
     * @param path key of resource find
     * @return resource found
     */
    public T findResource(String path) {
        // getResource normalizes again, so the double pass is harmless. RestServicePool overrides
        // this method with prefix and template matching.
        String tempPath = path.replaceAll("[/]{2,}", "/");
        return getResource(tempPath);
    }

    /**
     * get resources pool.
     *
     * @return resources pool
     */
    public Map<String, T> getResources() {
        // Returns the backing map itself; access through it takes neither readLock nor writeLock.
        return resources;
    }

    /**
     * set whether the pool has resources with path parameters.
     *
     * @param hasParam flag of pathParam
     */
    public void setHasPathParam(boolean hasParam) {
        // Not guarded by the lock. RestServicePool uses it to choose between prefix and template
        // lookup.
        this.hasPathParam = hasParam;
    }

    /**
     * @return hasPathParam
     */
    public boolean getHasPathParam() {
        return hasPathParam;
    }
}
