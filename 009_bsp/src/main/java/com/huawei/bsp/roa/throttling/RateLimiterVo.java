/*
 * Pairs a rate limiter with its key and the time it was last granted a permit, which the pool's
 * monitor compares against its idle timeout.
 */
package com.huawei.bsp.roa.throttling;

import com.huawei.baize.avauger.util.concurrent.RateLimiter;

public class RateLimiterVo
{
    private String key;
    private RateLimiter rateLimiter;

    private long lastTime;

    public RateLimiterVo(String key, int count)
    {
        this.key = key;
        rateLimiter = RateLimiter.create(count);
        // Starting the clock at creation keeps a new entry from counting as idle before its first
        // permit.
        lastTime = System.currentTimeMillis();
    }

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public RateLimiter getRateLimiter()
    {
        return rateLimiter;
    }

    public void setRateLimiter(RateLimiter rateLimiter)
    {
        this.rateLimiter = rateLimiter;
    }

    public long getLastTime()
    {
        return lastTime;
    }

    public void setLastTime(long lastTime)
    {
        this.lastTime = lastTime;
    }

}
