/*
 * Hands out one RestServicePool per instance name and creates each pool lazily on its first
 * request.
 */
package com.huawei.bsp.roa.pool;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * a simple factory
 */
public class ResourcePoolFactory { //NOSONAR
    private static Map<String, RestServicePool> restServicePoolMap = new ConcurrentHashMap<>();

    public static RestServicePool getRestServicePool(String instName) {
        RestServicePool restServicePool = restServicePoolMap.get(instName);
        if (restServicePool == null) {
            restServicePool = new RestServicePool();
            // If another thread stored a pool after the get, putIfAbsent returns that pool and the
            // new one is dropped, so every caller shares one pool per name.
            RestServicePool pool = restServicePoolMap.putIfAbsent(instName, restServicePool);
            if (pool != null) {
                restServicePool = pool;
            }
        }
        return restServicePool;
    }
}
