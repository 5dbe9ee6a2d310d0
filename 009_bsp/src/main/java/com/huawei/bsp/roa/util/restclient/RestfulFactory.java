/*
 * Holds one shared HttpRest and returns that same instance to every caller, whatever protocol is
 * asked for, so all callers share its HttpClient.
 */
package com.huawei.bsp.roa.util.restclient;

/**
 * REST客户端工厂，返回基于HTTP的实现HttpRest
 *
 */
public final class RestfulFactory {

    private static final Restful HTTP_REST = new HttpRest();

    private RestfulFactory() {
    }

    public static Restful getRestInstance() {
        return HTTP_REST;
    }

    /**
     * @param protocol 协议，当前只有http（https的服务路径同样由HttpRest处理）
     * @return REST客户端
     */
    public static Restful getRestInstance(String protocol) {
        return HTTP_REST;
    }
}
