/*
 * Contract for handling non-2xx responses from the rest proxy. It receives the failed response
 * along with the client, method and wrapped arguments, and whatever it returns becomes the result
 * of the proxied call.
 */
package com.huawei.bsp.biz.rest;

import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.util.restclient.Restful;
import com.huawei.bsp.roa.util.restclient.RestfulResponse;

import java.lang.reflect.Method;

/**
 * 代理方法响应码不为200时的异常处理类
 */
public interface ErrorHandler {
    Object onError(RestfulResponse error, Restful restful,
                   Method method, Object[] args, ServiceTokenHelper svcTkHelper)
        throws ServiceException, ReflectiveOperationException;
}
