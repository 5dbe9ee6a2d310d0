/*
 * HttpRest calls one of these two methods once for each async request that completes, if a
 * callback was given.
 */
package com.huawei.bsp.roa.util.restclient;

/**
 * REST异步调用的回调：收到响应时调用callback，调用失败时调用handleExcepion
 *
 */
public interface RestfulAsyncCallback {

    void callback(RestfulResponse response);

    void handleExcepion(Throwable e);
}
