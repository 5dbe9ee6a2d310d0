/*
 * Wraps a Restful client so that every request carries a service token header and an x-org-id
 * header, and is sent once more with the token cache bypassed when the server answers 403. The
 * constructor places the given client behind a JDK dynamic proxy whose handler is the nested
 * class. Each public method here only forwards to that proxy, so every sync or async call passes
 * through its invoke method. Non-null parameter objects passed by a caller are edited in place by
 * that handler.
 */
package com.huawei.bsp.biz.rest;

import com.huawei.bsp.biz.rest.jwt.SIAInterfaceImpl;
import com.huawei.bsp.deploy.util.SystemUtil;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.util.restclient.Restful;
import com.huawei.bsp.roa.util.restclient.RestfulAsyncCallback;
import com.huawei.bsp.roa.util.restclient.RestfulOptions;
import com.huawei.bsp.roa.util.restclient.RestfulParametes;
import com.huawei.bsp.roa.util.restclient.RestfulResponse;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.util.URIUtil;

public class RestAdapter implements Restful {

    /**
     * The proxied client, never the raw one given to the constructor, so no forwarding method can
     * skip the header and retry logic.
     */
    private final Restful rest;

    public RestAdapter(Restful rest) {
        super();
        this.rest = RestAdapterProxyForLicPriv.getRestful(rest);
    }

    @Override
    public RestfulResponse get(String url, RestfulParametes params) throws ServiceException {
        // Every forwarding method below follows this pattern: the call lands in
        // RestAdapterProxyForLicPriv.invoke, which adds headers and may call the wrapped client
        // twice.
        return rest.get(url, params);
    }

    @Override
    public RestfulResponse head(String path, RestfulParametes params, RestfulOptions options) throws ServiceException {
        return rest.head(path, params, options);
    }

    @Override
    public RestfulResponse head(String path, RestfulParametes params) throws ServiceException {
        return rest.head(path, params);
    }

    @Override
    public RestfulResponse get(String url, RestfulParametes params, RestfulOptions options) throws ServiceException {
        return rest.get(url, params, options);
    }

    @Override
    public void asyncGet(String url, RestfulParametes params, RestfulAsyncCallback callback) throws ServiceException {
        // Async methods return void, so invoke sees a null response and only the exception path
        // can trigger a retry for them.
        rest.asyncGet(url, params, callback);
    }

    @Override
    public void asyncGet(String url, RestfulParametes params, RestfulOptions options, RestfulAsyncCallback callback)
            throws ServiceException {
        rest.asyncGet(url, params, options, callback);
    }

    @Override
    public RestfulResponse put(String url, RestfulParametes params) throws ServiceException {
        return rest.put(url, params);
    }

    @Override
    public RestfulResponse put(String url, RestfulParametes params, RestfulOptions options) throws ServiceException {
        return rest.put(url, params, options);
    }

    @Override
    public void asyncPut(String url, RestfulParametes params, RestfulAsyncCallback callback) throws ServiceException {
        rest.asyncPut(url, params, callback);
    }

    @Override
    public void asyncPut(String url, RestfulParametes params, RestfulOptions options, RestfulAsyncCallback callback)
            throws ServiceException {
        rest.asyncPut(url, params, options, callback);
    }

    @Override
    public RestfulResponse post(String url, RestfulParametes params) throws ServiceException {
        return rest.post(url, params);
    }

    @Override
    public RestfulResponse post(String url, RestfulParametes params, RestfulOptions options) throws ServiceException {
        return rest.post(url, params, options);
    }

    @Override
    public void asyncPost(String url, RestfulParametes params, RestfulAsyncCallback callback) throws ServiceException {
        rest.asyncPost(url, params, callback);
    }

    @Override
    public void asyncPost(String url, RestfulParametes params, RestfulOptions options, RestfulAsyncCallback callback)
            throws ServiceException {
        rest.asyncPost(url, params, options, callback);
    }

    @Override
    public RestfulResponse delete(String url, RestfulParametes params) throws ServiceException {
        return rest.delete(url, params);
    }

    @Override
    public RestfulResponse delete(String url, RestfulParametes params, RestfulOptions options)
            throws ServiceException {
        return rest.delete(url, params, options);
    }

    @Override
    public void asyncDelete(String url, RestfulParametes params, RestfulAsyncCallback callback)
            throws ServiceException {
        rest.asyncDelete(url, params, callback);
    }

    @Override
    public void asyncDelete(String url, RestfulParametes params, RestfulOptions options, RestfulAsyncCallback callback)
            throws ServiceException {
        rest.asyncDelete(url, params, options, callback);
    }

    @Override
    public RestfulResponse patch(String url, RestfulParametes params) throws ServiceException {
        return rest.patch(url, params);
    }

    @Override
    public RestfulResponse patch(String url, RestfulParametes params, RestfulOptions options)
            throws ServiceException {
        return rest.patch(url, params, options);
    }

    @Override
    public void asyncPatch(String url, RestfulParametes params, RestfulAsyncCallback callback) throws ServiceException {
        rest.asyncPatch(url, params, callback);
    }

    @Override
    public void asyncPatch(String url, RestfulParametes params, RestfulOptions options, RestfulAsyncCallback callback)
            throws ServiceException {
        rest.asyncPatch(url, params, options, callback);
    }

    /**
     * 动态代理：为请求设置token和组织ID头，收到403时不使用缓存的token重试一次。
     */
    private static class RestAdapterProxyForLicPriv implements InvocationHandler {
        private static final String ENTERPRISE_AUTH = "enterpriseAuth";
        private static final String AUTH_SCENE = "Auth.Scene";
        /**
         * Chosen once, when the class loads: if the Auth.Scene value equals enterpriseAuth
         * ignoring case, the first id is used, otherwise the named default. A null value also
         * gives the named default, because equalsIgnoreCase(null) is false.
         */
        private static final String DEFAULT_ORG_ID = ENTERPRISE_AUTH.equalsIgnoreCase(SystemUtil.getenv(AUTH_SCENE))
                ? "00000000-0000-0000-0000-000000000000"
                : "default-organization-id";
        /**
         * Prefix test for formatUrl; as a plain case-sensitive prefix it also matches https URLs.
         */
        private static final String HTTP_SCHEME = "http";

        private final Restful restful;

        private RestAdapterProxyForLicPriv(Restful restful) {
            super();
            this.restful = restful;
        }

        public static Restful getRestful(Restful restful) {
            return (Restful) Proxy.newProxyInstance(Restful.class.getClassLoader(), new Class[] {
                    Restful.class
            }, new RestAdapterProxyForLicPriv(restful));
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Stays true until a 403 response has forced a second attempt.
            // invokeForServiceException reads it so that a failure of that second attempt is
            // rethrown rather than retried, which caps each call at two requests.
            boolean useCache = true;
            try {
                Object[] newArgs = wrapArgs(method.getParameterTypes(), args, true);
                RestfulResponse rsp = (RestfulResponse) method.invoke(restful, newArgs);
                if (rsp != null && rsp.getStatus() == 403) {
                    useCache = false;
                    // Rebuilds from the original args with useCache false. When the caller passed
                    // a parameters object, the first pass already edited that same object, so the
                    // x-org-id set then is kept.
                    newArgs = wrapArgs(method.getParameterTypes(), args, false);
                    rsp = (RestfulResponse) method.invoke(restful, newArgs);
                }
                return rsp;
            } catch (InvocationTargetException e) {
                return invokeForServiceException(method, args, useCache, e);
            }
        }

        private Object invokeForServiceException(Method method, Object[] args, boolean useCache,
                InvocationTargetException ex) throws Throwable {
            Throwable exception = ex.getTargetException();
            // Retry only when the failing call was the first attempt and the failure is a
            // ServiceException with HTTP code 403. For example, a ServiceException with code 500,
            // or any other exception type, is rethrown unchanged.
            if (useCache && (exception instanceof ServiceException)) {
                ServiceException serviceException = (ServiceException) exception;
                if (serviceException.getHttpCode() == 403) {
                    try {
                        Object[] newArgs = wrapArgs(method.getParameterTypes(), args, false);
                        return method.invoke(restful, newArgs);
                    } catch (InvocationTargetException e1) {
                        throw e1.getTargetException();
                    }
                }
            }
            throw exception;
        }

        private Object[] wrapArgs(Class<?>[] types, Object[] args, boolean useCache) {
            // Methods without parameters reach here with null args, which pass through unchanged.
            if (args == null) {
                return null;
            }
            Object[] wrapedArgsArray = new Object[args.length];
            String path = null;
            for (int i = 0; i < args.length; i++) {
                // The URL is taken only from a String first parameter, which is where every method
                // of this adapter takes it; a null URL becomes the empty string.
                if (i == 0 && String.class.isAssignableFrom(types[i])) {
                    path = args[i] == null ? StringUtils.EMPTY : (String) args[i];
                }
                if (RestfulParametes.class.isAssignableFrom(types[i])) {
                    // A null parameters argument is replaced by a fresh RestfulParametes so
                    // headers can always be attached. A non-null one is the caller's own object
                    // and gets edited in place.
                    RestfulParametes param = (args[i] != null && args[i] instanceof RestfulParametes)
                            ? (RestfulParametes) args[i]
                            : new RestfulParametes();
                    wrapedArgsArray[i] = setTokenToHeader(path, param, useCache);
                } else {
                    wrapedArgsArray[i] = args[i];
                }
            }
            return wrapedArgsArray;
        }

        private RestfulParametes setTokenToHeader(String urlString, RestfulParametes params, boolean useCache) {
            // The token header is set from the URL as normalised by formatUrl, with the useCache
            // flag passed through to the token lookup.
            SIAInterfaceImpl.setTokenToHeaders(formatUrl(urlString), params, useCache);
            setOrgIdToHeader(params);
            return params;
        }

        private void setOrgIdToHeader(RestfulParametes params) {
            String orgId = params.getHttpContextHeader("x-org-id");
            // Only fills a missing or empty x-org-id, so an org id set by the caller takes
            // precedence over DEFAULT_ORG_ID.
            if (orgId == null || orgId.isEmpty()) {
                params.putHttpContextHeader("x-org-id", DEFAULT_ORG_ID);
            }
        }

        private String formatUrl(String urlParam) {
            // Relative paths and other strings that don't start with http, including null, are
            // returned untouched.
            if (!StringUtils.startsWith(urlParam, HTTP_SCHEME)) {
                return urlParam;
            }
            HttpURI httpUrl = new HttpURI(urlParam);
            String url = StringUtils.isEmpty(httpUrl.getQuery()) ? httpUrl.getDecodedPath()
                    : httpUrl.getDecodedPath() + "?" + httpUrl.getQuery();
            return URIUtil.canonicalPath(url);
        }
    }
}
