package com.huawei.bsp.roa.throttling;

import com.huawei.bsp.roa.common.HttpContext;

/**
 * 获取 key前缀策略
 */
public interface IKeyProvider
{
    /**
     * 根据信息字段获取取限流key前缀
     * @param context 请求上下文
     * @param identity 信息字段
     * @return 限流key前缀
     */
    String getAppendKey(HttpContext context, Identity identity);
}
