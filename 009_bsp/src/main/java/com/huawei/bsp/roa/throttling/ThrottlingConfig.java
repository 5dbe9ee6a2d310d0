/*
 * Throttling settings bound from configuration: the identities that can extend a key, a
 * service-wide total, a default per-method rate and the per-method limits. getCurIndentity
 * resolves a method key to its Limit and normalises its rate in place, so the returned object is
 * the one stored in the list.
 */
package com.huawei.bsp.roa.throttling;

import com.huawei.bsp.config.common.Configuration;

import java.util.List;

/**
 * 限流配置项
 */
public class ThrottlingConfig extends Configuration
{
    public static final int NO_LIMIT = -1;

    private static final int LOW_LIMIT = 1;

    private static final int DEFAULT_LIMIT = 500;

    private static final int TOTAL_LIMIT = 5000;

    private List<Identity> identities;

    private int total;

    private int defaultLimit;

    private List<Limit> limits;

    public Limit getCurIndentity(String key)
    {
        Limit limit = null;
        if (key == null || limits == null || limits.isEmpty())
        {
            return null;
        }
        // An unset default becomes 500 and is stored back, changing what getDefaultLimit returns
        // afterwards.
        if (defaultLimit == 0)
        {
            defaultLimit = DEFAULT_LIMIT;
        }
        for (Limit tempLimit : limits)
        {
            // The first entry with an equal key wins when keys repeat.
            if (tempLimit.getKey().equals(key))
            {
                limit = tempLimit;
                break;
            }
        }
        if (limit == null)
        {
            return null;
        }
        if (limit.getLimit() == 0)
        {
            limit.setLimit(defaultLimit);
        }
        // Example: 0 becomes the default, then -3 or 1 becomes 1, so every returned limit is at
        // least one permit.
        if (limit.getLimit() <= LOW_LIMIT)
        {
            limit.setLimit(LOW_LIMIT);
        }
        return limit;
    }

    public List<Identity> getIdentities()
    {
        return identities;
    }

    public void setIdentities(List<Identity> identities)
    {
        this.identities = identities;
    }

    public int getTotal()
    {
        if (total == 0)
        {
            return TOTAL_LIMIT;
        }
        return total;
    }

    public void setTotal(int total)
    {
        this.total = total;
    }

    public int getDefaultLimit()
    {
        return defaultLimit;
    }

    public void setDefaultLimit(int defaultLimit)
    {
        this.defaultLimit = defaultLimit;
    }

    public List<Limit> getLimits()
    {
        return limits;
    }

    public void setLimits(List<Limit> limits)
    {
        this.limits = limits;
    }
}
