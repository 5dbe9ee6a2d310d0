/*
 * Base for proxies that call the given Method reflectively on the Restful client returned by
 * getRest. invoke first rewrites the arguments: a String first parameter gets a "_" timestamp
 * query parameter, a null RestfulParametes becomes an empty one, and each RestfulAsyncCallback is
 * wrapped in a RestfulAsyncProxy, which marks the call as asynchronous. An asynchronous call
 * returns null once it is dispatched. A synchronous response with a 2xx status is returned as is,
 * and any other status goes to the shared static error handler.
 */
package com.huawei.bsp.biz.rest;

import com.huawei.bsp.biz.rest.impl.DefaultErrorHandler;
import com.huawei.bsp.roa.util.restclient.Restful;
import com.huawei.bsp.roa.util.restclient.RestfulAsyncCallback;
import com.huawei.bsp.roa.util.restclient.RestfulParametes;
import com.huawei.bsp.roa.util.restclient.RestfulResponse;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 抽象RestProxy类
 */
abstract class AbsRestfulProxy { // 使用Restful实现Rest接口

	/**
	 * Shared by every proxy instance. If it is null, non-2xx responses are returned to the caller
	 * unchanged.
	 */
	private static ErrorHandler errorHandler = new DefaultErrorHandler();

	/**
	 * 代理方法执行
	 * @param method 执行代理的方法
	 * @param args 方法参数
	 * @param svcTkHelper Token helper
	 * @return 代理方法结果
	 * @throws Throwable 可能抛出的异常
	 */
	protected Object invoke(Method method, Object[] args, ServiceTokenHelper svcTkHelper)
			throws Throwable {
		try {
		    AtomicBoolean isAsynCall = new AtomicBoolean();
			Object[] wrapedArgs = wrapArgs(method.getParameterTypes(), args, isAsynCall);

			// Each async wrapper gets the client, method, wrapped arguments, error handler and
			// token helper before the request is sent.
			if (isAsynCall.get()) {
				for (Object wrapedArg : wrapedArgs) {
					if (wrapedArg instanceof RestfulAsyncProxy) {
						((RestfulAsyncProxy) wrapedArg).init(getRest(), method, wrapedArgs, errorHandler, svcTkHelper);
					}
				}
			}
			// The Method must be callable on the Restful object and must return a RestfulResponse
			// (or void for async calls), otherwise invoke or the cast fails.
			RestfulResponse response = (RestfulResponse) method.invoke(getRest(), wrapedArgs);
			if (isAsynCall.get()) {
				return null;
			}

			// Only statuses from 200 to 299 count as success: 204 is returned as is, while 404
			// goes to the error handler.
			if (response.getStatus() >= 200 && response.getStatus() < 300) {
				return response;
			}
            if (null == errorHandler) {
                return response;
            }
            return errorHandler.onError(response, getRest(), method, wrapedArgs, svcTkHelper);
		} catch (InvocationTargetException e) {
			throw e.getTargetException();
		}
	}

    /**
     * Null args, as for a method with no parameters, is passed through as null. Only parameter 0
     * gets a timestamp; String parameters after it pass through unchanged.
     */
    private Object[] wrapArgs(Class<?>[] types, Object[] args, AtomicBoolean isAsynCall) {
        if (args == null) {
            return null;
        }
        Object[] wrapedArgs = new Object[args.length];
        for (int i = 0; i < args.length; ++i) {
            if (i == 0 && String.class.isAssignableFrom(types[i])) {
                String path = args[i] == null ? "" : (String) args[i];
                wrapedArgs[i] = addTimeStamp(path);
            } else if (RestfulParametes.class.isAssignableFrom(types[i])) {
                RestfulParametes param = args[i] == null ? new RestfulParametes() : (RestfulParametes) args[i];
                wrapedArgs[i] = param;
            } else if (RestfulAsyncCallback.class.isAssignableFrom(types[i])) {
                wrapedArgs[i] = new RestfulAsyncProxy((RestfulAsyncCallback) args[i]);
                isAsynCall.set(true);
            } else {
                wrapedArgs[i] = args[i];
            }
        }
        return wrapedArgs;
    }

    /**
     * "/a" becomes "/a?_=<millis>" and "/a?x=1" becomes "/a?x=1&_=<millis>". An empty path from a
     * null argument becomes "?_=<millis>".
     */
    private String addTimeStamp(String path) {
        if (path.contains("?")) {
            path = path + "&_=" + System.currentTimeMillis();
        } else {
            path = path + "?_=" + System.currentTimeMillis();
        }
        return path;
    }

    /**
     * 获得请求客户端
     * @return Restful
     */
    abstract Restful getRest();

    /**
     * Replaces the handler for all proxies at once. Passing null turns error handling off.
     */
    public static void setErrorHandler(ErrorHandler errorHandler) {
        AbsRestfulProxy.errorHandler = errorHandler;
    }

}
