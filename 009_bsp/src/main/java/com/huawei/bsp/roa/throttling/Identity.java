/*
 * Holds where a throttling identity value is read from (position) and under which key it is found,
 * as two mutable string fields that start as null until set.
 */
package com.huawei.bsp.roa.throttling;

/**
 * 流控的身份标识：取值位置（如head）与键（如x-user-id），用于按用户或来源地址分别计数
 *
 */
public class Identity
{
    private String position;

    private String key;

    public String getPosition()
    {
        return position;
    }

    public void setPosition(String position)
    {
        this.position = position;
    }

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }
}
