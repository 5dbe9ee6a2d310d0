/*
 * Implements ServiceTokenHelper by forwarding both calls to static methods of TokenHelp, keeping
 * no state of its own.
 */
package com.huawei.bsp.biz.rest.gapi.impl;

import com.huawei.bsp.biz.rest.ServiceTokenHelper;
import com.huawei.bsp.biz.rest.TokenHelp;

/**
 * 默认的Service Token实现，委托给TokenHelp。
 *
 */
public class ServiceTokenHelperImpl implements ServiceTokenHelper {
    @Override
    public String getServiceToke() {
        return TokenHelp.createServiceToken();
    }

    @Override
    public void clearServiceToken() {
        TokenHelp.clearToken();
    }
}
