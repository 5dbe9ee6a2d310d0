package com.huawei.bsp.roa.util;

import com.huawei.bsp.remoteservice.exception.ServiceException;

/**
 * Subclasses check permissions against a credential and may throw ServiceException.
 */
public abstract class Authentication
{
    /**
     * 认证接口
     * @param permissions 认证信息
     * @param credential 凭证
     * @return 认证结果
     * @throws ServiceException
     */
    public abstract boolean[] auth(String[] permissions, String credential) throws ServiceException;

}
