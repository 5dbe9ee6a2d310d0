/*
 * Caches decoded tokens keyed by the encrypted token string, with one shared instance per token
 * manager type (OM, IAM, SIA) handed out by getInstance. A miss asks the bound ITokenManager and
 * stores any non-null result. Two independent map and deque pairs hold parsed TokenMapObj results
 * and raw JSON strings. Each deque records insertion order, so when a map reaches MAX_SIZE,
 * eviction drops up to FREE_SIZE of the oldest keys under a lock shared by all three instances and
 * by resetCache. getInstance must run before the load methods, because it is what binds the
 * manager.
 */
package com.huawei.cloudsop.common.tokenhelper.token;

import com.huawei.cloudsop.common.tokenhelper.exception.AuthServiceException;
import com.huawei.cloudsop.common.tokenhelper.token.inf.ITokenManager;
import com.huawei.cloudsop.common.tokenhelper.util.env.SysEnvironment;
import com.huawei.cloudsop.common.tokenhelper.util.validate.ValidateUtil;

import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TokenDecodeCache
 *
 */
public final class TokenDecodeCache {
    private static final Logger LOGGER = LoggerFactory.getLogger(TokenDecodeCache.class);
    /**
     * Set once at class load from the service volume type (see getMaxSize) and applied separately
     * to each map of each instance.
     */
    private static final int MAX_SIZE = getMaxSize();
    /**
     * Number of entries removed in one eviction pass; also used as the initial capacity of every
     * map.
     */
    private static final int FREE_SIZE = 64;

    private static final TokenDecodeCache TOKEN_CACHE;
    private static final TokenDecodeCache OM_TOKEN_CACHE;
    private static final TokenDecodeCache SIA_TOKEN_CACHE;

    static {
        // The three instances start with empty maps and no manager; getInstance supplies the
        // manager.
        TOKEN_CACHE = new TokenDecodeCache();
        OM_TOKEN_CACHE = new TokenDecodeCache();
        SIA_TOKEN_CACHE = new TokenDecodeCache();
    }

    /**
     * Static, so eviction passes in any of the three instances and resetCache never run at the
     * same time as one another.
     */
    private static final ReentrantLock REET_LOCK = new ReentrantLock();
    private static final String DEFAULT_VOLUME_TYPE = "default";
    private static final String TINY1_VOLUME_TYPE = "tiny1";
    private static final String TINY2_VOLUME_TYPE = "tiny2";

    private Map<String, TokenMapObj> tokenCacheMap;

    private Map<String, String> tokenJsonCacheMap;

    /**
     * Keys are pushed at the head on insert, so the tail holds the oldest key and eviction polls
     * from the tail.
     */
    private Deque<String> tokenGCDeque;
    private Deque<String> tokenJsonGCDeque;

    /**
     * Replaced on every getInstance call for this instance's type; it must be set before any cache
     * miss reaches it.
     */
    private ITokenManager tokenManager;

    private TokenDecodeCache() {
        initCacheMap();
    }

    private void initCacheMap() {
        // Initial capacity 64 with load factor 0.8.
        this.tokenCacheMap = new ConcurrentHashMap<>(FREE_SIZE, 0.8F);
        this.tokenGCDeque = new ConcurrentLinkedDeque<>();

        this.tokenJsonCacheMap = new ConcurrentHashMap<>(FREE_SIZE, 0.8F);
        this.tokenJsonGCDeque = new ConcurrentLinkedDeque<>();
    }

    private void initTokenManager(ITokenManager tokenManagerImpl) {
        tokenManager = tokenManagerImpl;
    }

    /**
     * getInstance
     *
     * @param tokenManager
     *            tokenmanager
     * @return TokenDecodeCache
     */
    public static TokenDecodeCache getInstance(ITokenManager tokenManager) {
        // Each call rebinds the shared instance's manager, so the latest manager passed for a type
        // serves later misses for every holder of that instance; unknown types fall back to the
        // IAM cache.
        switch (tokenManager.getType()) {
            case OMTOKEN:
                LOGGER.debug("Inject OMTokenManager.");
                OM_TOKEN_CACHE.initTokenManager(tokenManager);
                return OM_TOKEN_CACHE;

            case IAMTOKEN:
                LOGGER.debug("Inject IAMTokenManager.");
                TOKEN_CACHE.initTokenManager(tokenManager);
                return TOKEN_CACHE;

            case SIATOKEN:
                LOGGER.debug("Inject SIATokenManager.");
                SIA_TOKEN_CACHE.initTokenManager(tokenManager);
                return SIA_TOKEN_CACHE;
            default:
                LOGGER.debug("Default Inject IAMTokenManager.");
                TOKEN_CACHE.initTokenManager(tokenManager);
                return TOKEN_CACHE;
        }
    }

    /**
     * loadDecryptedToken
     * 
     * @param encryptedToken
     *            encryptedtoken
     * @return TokenMapObj
     * @throws AuthServiceException
     *             ase
     */
    public TokenMapObj loadDecryptedToken(String encryptedToken) throws AuthServiceException {
        ValidateUtil.assertNotEmpty(encryptedToken, "token");
        TokenMapObj decryptedTokenObj = tokenCacheMap.get(encryptedToken);
        // On a hit the key is taken out of the eviction deque and not pushed back, so that entry
        // leaves age-ordered eviction and can only be dropped by the fallback branch in callGC.
        if (decryptedTokenObj != null) { // cache hit
            tokenGCDeque.remove(encryptedToken);
        } else { // cache miss
            // A null from the manager is returned uncached, so the same token is decoded again on
            // the next call.
            decryptedTokenObj = tokenManager.getTokenJsonObj(encryptedToken);
            if (decryptedTokenObj != null) { // not a invalid token
                putInCash(encryptedToken, decryptedTokenObj);
            }
        }
        return decryptedTokenObj;
    }

    /**
     * 
     * @param encryptedToken
     *            加密token
     * @return 解密后字符串
     * @throws AuthServiceException
     *             认证异常
     */
    public String loadDecryptedTokenJson(String encryptedToken) throws AuthServiceException {
        ValidateUtil.assertNotEmpty(encryptedToken, "token");
        String decryptedTokenObj = tokenJsonCacheMap.get(encryptedToken);
        if (decryptedTokenObj != null) { // cache hit
            tokenGCDeque.remove(encryptedToken);
        } else { // cache miss
            // Raw JSON path; results go to the separate JSON map and its own size limit.
            decryptedTokenObj = tokenManager.getTokenJsonStr(encryptedToken);
            if (decryptedTokenObj != null) { // not a invalid token
                putTokenJsonInCash(encryptedToken, decryptedTokenObj);
            }
        }
        return decryptedTokenObj;
    }

    private void putInCash(String encryptedToken, TokenMapObj decodedTokenObj) {
        if (tokenCacheMap.size() >= MAX_SIZE) {
            callGC();
        }
        // GC后再判断
        if (tokenCacheMap.size() < MAX_SIZE) {
            tokenCacheMap.put(encryptedToken, decodedTokenObj);
            tokenGCDeque.push(encryptedToken);
        }
    }

    private void callGC() {
        REET_LOCK.lock();
        try {
            LOGGER.debug("TokenDecodeCache >> callGC start...");
            String removeToken;
            // Re-checked under the lock because another thread may already have evicted between
            // the caller's size check and lock acquisition; without it a second pass would remove
            // another 64 entries.
            if (tokenCacheMap.size() >= MAX_SIZE) {
                // Example with MAX_SIZE 100: a put at 100 entries removes 64, leaving 36, and the
                // new entry then makes 37.
                for (int i = 0; i < FREE_SIZE; i++) {
                    removeToken = tokenGCDeque.pollLast();
                    if (removeToken != null) {
                        tokenCacheMap.remove(removeToken);
                    } else if (!tokenCacheMap.keySet().isEmpty()) {
                        String removeKey = tokenCacheMap.keySet().iterator().next();
                        tokenCacheMap.remove(removeKey);
                    }
                }
            }

            LOGGER.debug("TokenDecodeCache >> callGC end.");
        } finally {
            REET_LOCK.unlock();
        }

    }

    private void putTokenJsonInCash(String encryptedToken, String decodedTokenJson) {
        if (tokenJsonCacheMap.size() >= MAX_SIZE) {
            callTokenJsonGC();
        }
        // GC后再判断
        if (tokenJsonCacheMap.size() < MAX_SIZE) {
            tokenJsonCacheMap.put(encryptedToken, decodedTokenJson);
            tokenJsonGCDeque.push(encryptedToken);
        }
    }

    private void callTokenJsonGC() {
        REET_LOCK.lock();
        try {
            LOGGER.debug("TokenDecodeCache >> callTokenJsonGC start...");
            String removeToken;
            if (tokenJsonCacheMap.size() >= MAX_SIZE) {
                for (int i = 0; i < FREE_SIZE; i++) {
                    // Same oldest-first policy as callGC, applied to the JSON map and its deque.
                    removeToken = tokenJsonGCDeque.pollLast();
                    if (removeToken != null) {
                        tokenJsonCacheMap.remove(removeToken);
                    } else {
                        String removeKey = tokenJsonCacheMap.keySet().iterator().next();
                        tokenJsonCacheMap.remove(removeKey);
                    }
                }
            }
            LOGGER.debug("TokenDecodeCache >> callTokenJsonGC end.");
        } finally {
            REET_LOCK.unlock();
        }

    }

    /**
     * resetCache
     */
    public static void resetCache() {
        // Holding the shared lock keeps a reset from interleaving with an eviction pass in any
        // instance.
        REET_LOCK.lock();
        try {
            TOKEN_CACHE.resetInstanceCache();
            OM_TOKEN_CACHE.resetInstanceCache();
            SIA_TOKEN_CACHE.resetInstanceCache();
        } finally {
            REET_LOCK.unlock();
        }
    }

    private void resetInstanceCache() {
        // Clears the parsed-token map and its deque.
        tokenCacheMap.clear();
        tokenGCDeque.clear();
    }

    private static int getMaxSize() {
        String type = SysEnvironment.getServiceVolumeType();
        // An unset or empty volume type gets the largest limit, 1024.
        if (StringUtils.isEmpty(type)) {
            return 1024;
        }

        // "default" gives 512, "tiny1" and "tiny2" give 100, and any other value gives 1024.
        switch (type) {
            case DEFAULT_VOLUME_TYPE:
                return 512;

            case TINY1_VOLUME_TYPE:
                return 100;

            case TINY2_VOLUME_TYPE:
                return 100;

            default:
                return 1024;
        }
    }

}
