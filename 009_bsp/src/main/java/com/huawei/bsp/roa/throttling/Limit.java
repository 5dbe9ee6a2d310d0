/*
 * Plain mutable bean for one throttling limit: a string key, an int count of permits and an int
 * identity index, which stay null or zero until their setters are called.
 */
package com.huawei.bsp.roa.throttling;

/**
 * 一个服务方法（类名.方法名）的流控限制：每秒许可数及使用的身份标识序号（从1开始）
 *
 */
public class Limit
{
    private String key;

    private int limit;

    private int identity;

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public int getLimit()
    {
        return limit;
    }

    public void setLimit(int limit)
    {
        this.limit = limit;
    }

    public int getIdentity()
    {
        return identity;
    }

    public void setIdentity(int identity)
    {
        this.identity = identity;
    }
}
