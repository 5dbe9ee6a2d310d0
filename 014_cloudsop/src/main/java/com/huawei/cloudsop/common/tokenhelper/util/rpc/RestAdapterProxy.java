/*
 * Wraps a Restful client in a JDK dynamic proxy that rewrites the arguments of each call before
 * delegating. For a call with arguments, it normalizes the leading path and hands each
 * RestfulParametes to SIAInterfaceImpl.setTokenToHeaders with a cache flag. It also fills x-org-id
 * from ContextUtil when that header is missing. The first attempt uses the flag true. A 403
 * response, or a 403 ServiceException whose id starts with 'authentication' or equals the
 * unknown-exception id, triggers one more attempt with the flag false.
 */
package com.huawei.cloudsop.common.tokenhelper.util.rpc;

import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.util.restclient.Restful;
import com.huawei.bsp.roa.util.restclient.RestfulOptions;
import com.huawei.bsp.roa.util.restclient.RestfulParametes;
import com.huawei.bsp.roa.util.restclient.RestfulResponse;
import com.huawei.cloudsop.common.tokenhelper.filter.ContextUtil;
import com.huawei.cloudsop.common.tokenhelper.jwt.SIAInterfaceImpl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.util.URIUtil;

public class RestAdapterProxy implements InvocationHandler {
    private static final String HTTP_SCHEME = "http";
    // 以authentication开头，还包括鉴权异常
    private static final String AUTH_FAILED_PREFIX = "authentication";
    // Rest调用异常
    private static final String UNKNOW_EXCEPTION = "com.huawei.bsp.roa.unknow.exception";

    /**
     * The project params and options are never sent to this target as call arguments; they only go
     * to the header step.
     */
    private final Restful rest;
    private final RestfulParametes projectParams;
    private final RestfulOptions projectOptions;

    private RestAdapterProxy(Restful rest, RestfulParametes projectParams, RestfulOptions projectOptions) {
        this.rest = rest;
        this.projectParams = projectParams;
        this.projectOptions = projectOptions;
    }

    public static Restful getRestful(Restful rest) {
        return getRestful(rest, null, null);
    }

    public static Restful getRestful(Restful rest, RestfulParametes projectParams, RestfulOptions projectOptions) {
        return (Restful) Proxy.newProxyInstance(Restful.class.getClassLoader(), new Class[] {Restful.class},
                new RestAdapterProxy(rest, projectParams, projectOptions));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Stays true until a 403 status forces the uncached retry, so an exception from that retry
        // is rethrown rather than retried again.
        boolean useCache = true;
        try {
            // 启用缓存
            Object[] wrapArgs = wrapArgs(method.getParameterTypes(), args, true);
            // Async Restful methods return void, so rsp is null for them and only the exception
            // path can lead to a retry.
            RestfulResponse rsp = (RestfulResponse) method.invoke(rest, wrapArgs);
            if (rsp != null && rsp.getStatus() == 403) {
                useCache = false;
                // 返回403时禁用缓存重试
                wrapArgs = wrapArgs(method.getParameterTypes(), args, false);
                rsp = (RestfulResponse) method.invoke(rest, wrapArgs);
            }
            return rsp;
        } catch (InvocationTargetException e) {
            // Reached when the target method threw; the reflective wrapper is unwrapped there so
            // that callers see the original exception.
            return invokeForServiceException(method, args, useCache, e);
        }
    }

    /**
     * For example, if the first attempt throws a ServiceException with http code 403 and id
     * 'authentication.x' while useCache is true, the call is repeated with useCache false, and any
     * exception from that repeat is unwrapped and thrown. Any other exception, or any exception
     * after the 403-status retry, is rethrown as is.
     */
    private Object invokeForServiceException(Method method, Object[] args, boolean useCache,
            InvocationTargetException inException) throws Throwable {
        Throwable exp = inException.getTargetException();
        if (useCache && exp instanceof ServiceException) {
            ServiceException serviceException = (ServiceException) exp;
            if (serviceException.getHttpCode() == 403
                    && (serviceException.getId().startsWith(AUTH_FAILED_PREFIX)
                    || serviceException.getId().equals(UNKNOW_EXCEPTION))) {
                // 鉴权失败，不使用缓存的token重试
                try {
                    Object[] wrapArgs = wrapArgs(method.getParameterTypes(), args, false);
                    return method.invoke(rest, wrapArgs);
                } catch (InvocationTargetException ex) {
                    throw ex.getTargetException();
                }
            }
        }
        throw exp;
    }

    /**
     * Builds a new argument array but reuses the caller's objects, so header changes land on the
     * caller's RestfulParametes. The path is read only from a String in position 0, with null
     * turned into an empty string, and a null parameters argument is replaced by a new
     * RestfulParametes.
     */
    private Object[] wrapArgs(Class<?>[] types, Object[] args, boolean useCache) {
        if (args == null) {
            return null;
        }

        Object[] wrapArgs = new Object[args.length];
        String path = null;
        for (int i = 0; i < args.length; i++) {
            if (i == 0 && String.class.isAssignableFrom(types[i])) {
                path = args[i] == null ? StringUtils.EMPTY : (String) args[i];
            }
            if (RestfulParametes.class.isAssignableFrom(types[i])) {

                RestfulParametes param = (args[i] == null || !(args[i] instanceof RestfulParametes))
                        ? new RestfulParametes() : (RestfulParametes) args[i];
                wrapArgs[i] = setTokenToHeader(path, param, useCache);
            } else {
                wrapArgs[i] = args[i];
            }
        }
        return wrapArgs;
    }

    private RestfulParametes setTokenToHeader(String urlString, RestfulParametes params, boolean useCache) {
        SIAInterfaceImpl.setTokenToHeaders(formatUrl(urlString), params, useCache, projectParams, projectOptions);

        setOrgIdToHeader(params);

        return params;
    }

    /**
     * An org id the caller already set is kept; only a null or empty header value is replaced.
     */
    private void setOrgIdToHeader(RestfulParametes params) {
        String orgId = params.getHttpContextHeader("x-org-id");
        if (StringUtils.isEmpty(orgId)) {
            params.putHttpContextHeader("x-org-id", ContextUtil.getOrgId());
        }
    }

    /**
     * 以http开头的URL转换为标准化的路径加查询串，否则原样返回<br/>
     *
     * @param urlParam urlParam
     * @return String
     */
    private String formatUrl(String urlParam) {
        if (!urlParam.startsWith(HTTP_SCHEME)) {
            return urlParam;
        }
        HttpURI httpUrl = new HttpURI(urlParam);
        String url = StringUtils.isEmpty(httpUrl.getQuery()) ? httpUrl.getDecodedPath()
                : httpUrl.getDecodedPath() + "?" + httpUrl.getQuery();
        return URIUtil.canonicalPath(url); // 该方法对path进行标准化处理
    }

}
