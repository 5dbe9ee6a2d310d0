package com.huawei.cloudsop.common.tokenhelper.api;

import com.huawei.bsp.roa.util.restclient.Restful;

/**
 * restful 获取的接口类
 *
 */
public interface IRestful {

    /**
     * restful 获取接口
     */
    Restful getRestful();
}
