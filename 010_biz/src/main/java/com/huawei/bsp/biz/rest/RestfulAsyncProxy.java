/*
 * Wraps an async REST callback so that a 2xx response goes straight to it. The first non-2xx
 * response is passed, with the request details stored by init, to the ErrorHandler, and the
 * response that handler returns is delivered to the wrapped callback. init must run before any
 * response arrives: while errorHandler is null, callback ignores the response and the wrapped
 * callback is not notified.
 */
package com.huawei.bsp.biz.rest;

import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.util.restclient.Restful;
import com.huawei.bsp.roa.util.restclient.RestfulAsyncCallback;
import com.huawei.bsp.roa.util.restclient.RestfulResponse;

import java.lang.reflect.Method;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 异步REST回调代理，失败时交给错误处理器重试一次。
 */
public class RestfulAsyncProxy implements RestfulAsyncCallback {
    private RestfulAsyncCallback delegated;
    /**
     * Set before onError runs, so any later non-2xx response on this instance is reported through
     * ResponseErrorParser instead of being retried again.
     */
    private boolean retried;
    private Restful rest;
    private Method method;
    private Object[] args;
    private ErrorHandler errorHandler;
    private ServiceTokenHelper svcTkHelper;

    /**
     * 构造方法。
     *
     * @param delegatedCallback 回调对象。
     */
    public RestfulAsyncProxy(RestfulAsyncCallback delegatedCallback) {
        super();
        this.delegated = delegatedCallback;
    }

    /**
     * 设置重试所需的REST请求信息。
     */
    public void init(Restful restRequest, Method restMethod, Object[] restArgs, ErrorHandler errHandler,
            ServiceTokenHelper tokenHelper) {
        this.rest = restRequest;
        this.method = restMethod;
        // Shallow copy of the arguments; ArrayUtils.clone keeps null as null.
        this.args = ArrayUtils.clone(restArgs);
        this.errorHandler = errHandler;
        this.svcTkHelper = tokenHelper;
    }

    @Override
    public void callback(RestfulResponse response) {
        if (null != errorHandler) {
            // Success means a status from 200 to 299 inclusive; for example, 204 succeeds and 304
            // takes the error path.
            if (response.getStatus() >= 200 && response.getStatus() < 300) {
                this.delegated.callback(response);
            } else {
                if (retried) {
                    this.delegated.handleExcepion(ResponseErrorParser.parse(response, args));
                } else {
                    try {
                        this.retried = true;
                        RestfulResponse rsp = (RestfulResponse) errorHandler.onError(response, this.rest, this.method,
                                this.args, svcTkHelper);
                        this.delegated.callback(rsp);
                    }
                    catch (ServiceException | ReflectiveOperationException e) {
                        this.delegated.handleExcepion(e);
                    }
                }
            }
        }
    }

    @Override
    public void handleExcepion(Throwable ex) {
        this.delegated.handleExcepion(ex);
    }
}
