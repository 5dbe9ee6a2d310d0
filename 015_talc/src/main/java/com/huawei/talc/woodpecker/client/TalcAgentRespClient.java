/*
 * Lazily creates one process-wide client bound to the WOODPECKER resource type. It also builds a
 * Lettuce RedisClient whose I/O and computation pools each hold CLIENT_MAX_THREAD_NUM (2) threads.
 */
package com.huawei.talc.woodpecker.client;

import com.huawei.bsp.commonlib.resp.exception.RespException;
import com.huawei.bsp.commonlib.resp.redis.RespCliAsync;
import com.huawei.bsp.commonlib.resp.util.ResourceType;

import io.lettuce.core.RedisClient;
import io.lettuce.core.resource.DefaultClientResources;

/**
 * talc agent resp client.
 *
 */
public class TalcAgentRespClient extends RespCliAsync {

    /**
     * volatile lets the double-checked locking in instance() publish a fully built client to other
     * threads.
     */
    private static volatile TalcAgentRespClient instance = null;

    /**
     * CLIENT_MAX_THREAD_NUM
     */
    public static final int CLIENT_MAX_THREAD_NUM = 2;

    private TalcAgentRespClient() throws RespException {
        super(ResourceType.WOODPECKER);
    }

    /**
     * singleton client
     * @return client
     * @throws TalcException if the client cannot be created
     */
    protected static TalcAgentRespClient instance() throws TalcException {
        // The unlocked check skips synchronization once the client exists; the second check inside
        // the lock stops two racing threads from each building a client.
        if (instance == null) {
            synchronized (TalcAgentRespClient.class) {
                if (instance == null) {
                    try {
                        instance = new TalcAgentRespClient();
                    } catch (RespException e) {
                        // On failure instance stays null, so the next call tries again.
                        throw new TalcException(e);
                    }
                }
            }
        }
        return instance;
    }

    protected RedisClient getClient() {
        final DefaultClientResources clientResources = DefaultClientResources.builder().ioThreadPoolSize(CLIENT_MAX_THREAD_NUM).computationThreadPoolSize(CLIENT_MAX_THREAD_NUM).build();
        return RedisClient.create(clientResources);
    }
}
