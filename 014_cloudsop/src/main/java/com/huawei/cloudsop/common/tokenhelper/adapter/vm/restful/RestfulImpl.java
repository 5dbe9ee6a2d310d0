/*
 * Supplies the REST client for the VM environment, returning RestfulFactory's instance on each
 * call without caching it here.
 */
package com.huawei.cloudsop.common.tokenhelper.adapter.vm.restful;

import com.huawei.bsp.roa.util.restclient.Restful;
import com.huawei.bsp.roa.util.restclient.RestfulFactory;
import com.huawei.cloudsop.common.tokenhelper.api.IRestful;

/**
 * vm 环境下的restful 获取方式
 *
 */
public class RestfulImpl implements IRestful {

    @Override
    public Restful getRestful() {
        return RestfulFactory.getRestInstance();
    }
}
