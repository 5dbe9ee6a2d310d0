/*
 * Advice that rate-limits service calls before they run. It first draws from the service-wide
 * limiter unless the total is set to NO_LIMIT, then builds a key from the intercepted method's
 * class and name, looks up its Limit in ThrottlingConfig, appends a per-caller suffix from
 * IKeyProvider and draws from that key's limiter in RateLimiterPool. Any refused permit surfaces
 * as a ServiceException carrying HTTP 406.
 */
package com.huawei.bsp.roa.throttling;

import com.huawei.baize.avauger.util.concurrent.RateLimiter;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.common.HttpContext;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.core.Response;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.Signature;

public class ThrottlingAOP
{
    private ThrottlingConfig throttlingConfig;

    private IKeyProvider keyProvider;

    public void checkThrotting(JoinPoint joinPoint, HttpContext context) throws ServiceException
    {
        if(throttlingConfig == null)
        {
            return;
        }
        if(!throttlingConfig.isEnable())
        {
            return;
        }
        // getTotal returns 5000 when unset, so only an explicit -1 turns the total check off.
        if(throttlingConfig.getTotal() > ThrottlingConfig.NO_LIMIT)
        {
            tryAquire(RateLimiterPool.TOTAL_KEY, throttlingConfig.getTotal());
        }
        Signature signature = joinPoint.getSignature();
        String className = signature.getDeclaringType().getName();
        String methodName = signature.getName();

        // Example: method query on com.x.UserService gives com.x.UserService.query; only methods
        // listed in the config are throttled per key.
        String key = className + "." + methodName;
        Limit limit = throttlingConfig.getCurIndentity(key);
        if (limit == null)
        {
            return;
        }
        // With a header value such as u1 the key becomes com.x.UserService.query followed by u1,
        // so each caller gets its own limiter at the same rate.
        key += appendKey(limit, context);
        tryAquire(key, limit.getLimit());
    }

    private String appendKey(Limit limit, HttpContext context)
    {
        List<Identity> identities = throttlingConfig.getIdentities();
        if (identities == null || identities.isEmpty())
        {
            return "";
        }
        // Identity numbers are 1-based and clamped: 0 or below picks the first identity, and 5
        // with three identities picks the third.
        int limitIdentity = limit.getIdentity();
        if(limitIdentity<= 0)
        {
            limitIdentity = 1;
        }
        if(limitIdentity > identities.size())
        {
            limitIdentity = identities.size();
        }
        Identity identity = identities.get(limitIdentity - 1);
        String appendKey = keyProvider.getAppendKey(context, identity);
        if(appendKey == null)
        {
            appendKey = "";
        }
        return appendKey;
    }

    private void tryAquire(String key, int limit) throws ServiceException
    {
        RateLimiterVo rateLimiterVo = RateLimiterPool.getInstance().getLimiter(key);
        if(rateLimiterVo == null)
        {
            rateLimiterVo = RateLimiterPool.getInstance().addLimiter(key, limit);
        }
        // Checked before use, since setRateLimiter can clear the field.
        if(rateLimiterVo.getRateLimiter() == null)
        {
            throw new ServiceException("ACESS_THROTTLING", Response.Status.NOT_ACCEPTABLE.getStatusCode());
        }
        RateLimiter rateLimiter = rateLimiterVo.getRateLimiter();
        if(rateLimiter.tryAcquire(1, TimeUnit.SECONDS))
        {
            rateLimiterVo.setLastTime(System.currentTimeMillis());
            return;
        }
        throw new ServiceException("ACESS_THROTTLING", Response.Status.NOT_ACCEPTABLE.getStatusCode());
    }

    public ThrottlingConfig getThrottlingConfig()
    {
        return throttlingConfig;
    }

    public void setThrottlingConfig(ThrottlingConfig throttlingConfig)
    {
        this.throttlingConfig = throttlingConfig;
    }

    public IKeyProvider getKeyProvider()
    {
        return keyProvider;
    }

    public void setKeyProvider(IKeyProvider keyProvider)
    {
        this.keyProvider = keyProvider;
    }



}
