/*
 * Holds one shared rate limiter per throttling key and evicts idle ones in the background. The
 * eager singleton is created at class load, which starts a single monitor thread; ThrottlingAOP
 * looks limiters up with getLimiter, creates them with addLimiter on a miss, and stamps their
 * last-use time after each granted permit, which the monitor reads to decide eviction.
 */
package com.huawei.bsp.roa.throttling;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RateLimiterPool
{
    private static final OssLog LOGGER = OssLogFactory.getLog(RateLimiterPool.class);
    /**
     * Key of the service-wide limiter; the monitor never evicts it, so the total budget survives
     * idle periods.
     */
    public static final String TOTAL_KEY = "SERVICE_TOTAL_THROTTING";
    /**
     * Idle time in milliseconds after which a per-method limiter is dropped.
     */
    private static final int TIMEOUT = 10000;
    /**
     * Pause in milliseconds between sweeps, so an idle limiter can linger up to about 70 seconds.
     */
    private static final int INTERVAL_TIME = 60000;
    private static RateLimiterPool instance = new RateLimiterPool();
    private Map<String, RateLimiterVo> rateLimitPool;

    private ExecutorService monitor;

    private RateLimiterPool()
    {
        rateLimitPool = new ConcurrentHashMap<>();
        monitor = Executors.newSingleThreadExecutor();
        startInternal();
        LOGGER.warn("Init rateLimiter pool success!");
    }

    public static RateLimiterPool getInstance()
    {
        return instance;
    }

    public void start()
    {
        startInternal();
    }

    private void startInternal()
    {
        monitor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                while(true)
                {
                    long currentTime = System.currentTimeMillis();
                    List<String> removes = new ArrayList<>();
                    for(Map.Entry<String, RateLimiterVo> entry : rateLimitPool.entrySet())
                    {
                        if(TOTAL_KEY.equals(entry.getKey()))
                        {
                            continue;
                        }
                        RateLimiterVo rateLimiterVo = entry.getValue();
                        // Example: last used at 1,000 ms and swept at 12,000 ms gives 11,000 >
                        // 10,000, so the entry goes; a later request recreates it with a fresh
                        // limiter.
                        if((currentTime - rateLimiterVo.getLastTime()) > TIMEOUT)
                        {
                            removes.add(entry.getKey());
                        }
                    }
                    for(String key : removes)
                    {
                        rateLimitPool.remove(key);
                    }
                    try
                    {
                        Thread.sleep(INTERVAL_TIME);
                    }
                    catch(InterruptedException e)
                    {
                        LOGGER.error("Monitor exutor error!", e);
                    }
                }
            }
        });
    }

    public RateLimiterVo getLimiter(String key)
    {
        RateLimiterVo rateLimiterVo = rateLimitPool.get(key);
        if(rateLimiterVo == null)
        {
            return null;
        }
        return rateLimiterVo;
    }

    public RateLimiterVo addLimiter(String key, int permitPerSec)
    {
        RateLimiterVo vo = new RateLimiterVo(key, permitPerSec);
        // put overwrites any limiter already stored under the key.
        rateLimitPool.put(key, vo);
        return vo;
    }
}
