/*
 * Invocation handler for a Restful dynamic proxy that hands every call to AbsRestfulProxy.invoke
 * together with this instance's token helper, while getRest supplies the client that sends the
 * request. The target client is a static field shared by every instance. While it is null, getRest
 * asks AppVersionFactory.getRestful for a client on each call.
 */
package com.huawei.bsp.biz.rest;

import com.huawei.bsp.biz.api.AppVersionFactory;
import com.huawei.bsp.roa.util.restclient.Restful;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Restful动态代理对象。
 */
public final class RestfulProxy extends AbsRestfulProxy implements InvocationHandler {

    /**
     * 内部实现。
     */
    private static Restful rest;
    private ServiceTokenHelper svcTkHelper;

    /**
     * 构造方法。
     */
    private RestfulProxy() {
        super();
    }

    /**
     * 构造方法。
     */
    private RestfulProxy(ServiceTokenHelper svcTkHelper) {
        super();
        this.svcTkHelper = svcTkHelper;
    }

    /**
     * 创建Restful动态代理对象。
     *
     * @return Restful的动态代理对象。
     */
    public static Restful getRestful() {
        // The no-argument factory leaves svcTkHelper null, and that null is what invoke passes to
        // the base class.
        return (Restful) Proxy.newProxyInstance(Restful.class.getClassLoader(), new Class[] {
                Restful.class
        }, new RestfulProxy());
    }

    /**
     * 创建Restful动态代理对象。
     *
     * @return Restful的动态代理对象。
     */
    public static Restful getRestful(ServiceTokenHelper svcTkHelper) {
        return (Restful) Proxy.newProxyInstance(Restful.class.getClassLoader(), new Class[] {
                Restful.class
        }, new RestfulProxy(svcTkHelper));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        return super.invoke(method, args, this.svcTkHelper);
    }

    /**
     * 设置REST代理对象。
     */
    public static void setRest(Restful rest) {
        // Static, so this replaces the client for every RestfulProxy instance, including those
        // already handed out.
        RestfulProxy.rest = rest;
    }

    /**
     * 获取REST代理对象。
     *
     * @return REST代理对象。
     */
    @Override
    public Restful getRest() {
        return RestfulProxy.rest == null ? AppVersionFactory.getRestful() : RestfulProxy.rest;
    }

}
