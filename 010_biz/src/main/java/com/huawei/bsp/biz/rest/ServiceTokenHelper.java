package com.huawei.bsp.biz.rest;

import com.huawei.bsp.remoteservice.exception.ServiceException;

/**
 * Supplied to the Restful proxies, which hand it on for token handling on each call.
 */
public interface ServiceTokenHelper {
    /**
     * 获取Service Token。
     *
     * @return Service Token。
     * @throws ServiceException 获取失败时抛出。
     */
    public String getServiceToke() throws ServiceException;

    /**
     * 清除Service Token。
     */
    public void clearServiceToken();
}
