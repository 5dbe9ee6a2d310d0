/*
 * Holds two process-wide Restful clients that send relative paths to a backend address read once
 * from the environment. BackedERRest prefixes each path with that address and forwards the call to
 * the client from AdapterFactory. restFul() returns that client wrapped in RestAdapter, so its
 * calls also go through RestAdapterProxy's header setup and 403 retry, while backedRestFul()
 * returns the bare prefixing client. The proxy runs before the prefix is added, so it sees the
 * relative path, which its url formatting leaves unchanged.
 */
package com.huawei.cloudsop.common.tokenhelper.util.rpc;

import com.huawei.bsp.biz.util.HttpUtil;
import com.huawei.bsp.deploy.util.SystemUtil;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.util.restclient.Restful;
import com.huawei.bsp.roa.util.restclient.RestfulAsyncCallback;
import com.huawei.bsp.roa.util.restclient.RestfulOptions;
import com.huawei.bsp.roa.util.restclient.RestfulParametes;
import com.huawei.bsp.roa.util.restclient.RestfulResponse;
import com.huawei.cloudsop.common.tokenhelper.api.AdapterFactory;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 将请求路径拼接到后端ER地址后发送的Rest工具类<br/>
 *
 */
public class RestHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(RestHelper.class);
    private static final String REQUEST_SCHEME = "https://";
    /**
     * Names the environment variable that the static block reads for the backend host.
     */
    private static final String GLOBAL_BACKEND_LBFLOAT_IP_ADDR = "globalBackendLBFloatIPAddr";
    // 后端ER端口
    private static final String BACKEND_ER_PORT = "26330";
    private static final String BACKEND_ER_COLON = ":";
    /**
     * Stays empty when the variable is blank or missing, and then getRealPath returns the path
     * unchanged.
     */
    private static String backendErAddr = "";

    /**
     * Set together with rest in the static block; both stay null if initialization throws, since
     * the error is only logged.
     */
    private static Restful backedRest = null;

    private static Restful rest = null;

    static {
        // Runs once at class load. The Throwable catch keeps a failure here from failing class
        // initialization, and in that case restFul() and backedRestFul() return null.
        try {
            String backendER = SystemUtil.getenv(GLOBAL_BACKEND_LBFLOAT_IP_ADDR);
            if (!StringUtils.isBlank(backendER)) {
                backendER = HttpUtil.isIPv6Address(backendER) ? "[" + backendER + "]" : backendER;
                backendErAddr = REQUEST_SCHEME + backendER.trim() + BACKEND_ER_COLON + BACKEND_ER_PORT;
            }
            // BackedERRest takes its delegate from AdapterFactory when constructed, so
            // AdapterFactory must be ready when this class is first loaded.
            backedRest = new BackedERRest();
            // Wrapping the same backedRest instance means both accessors share one delegate and
            // one backend address.
            rest = new RestAdapter(backedRest);
        } catch (Throwable e) {
            LOGGER.error("init rest failed.", e);
        }
    }

    private RestHelper() {

    }

    public static Restful restFul() {
        return rest;
    }

    public static Restful backedRestFul() {
        return backedRest;
    }

    private static String getRealPath(String path) {
        return backendErAddr + path;
    }

    /**
     * Implements every Restful verb by rewriting only the path through getRealPath; parameters,
     * options and callbacks pass through untouched.
     */
    private static class BackedERRest implements Restful {
        /**
         * This instance field, not the outer static rest, is the delegate that every method below
         * calls.
         */
        private final Restful rest = AdapterFactory.getIRestful().getRestful();

        BackedERRest() {

        }

        /**
         * Async variants forward the callback unchanged and return nothing, so this class never
         * sees their outcome.
         */
        @Override
        public void asyncDelete(String path, RestfulParametes params, RestfulAsyncCallback callback)
                throws ServiceException {
            rest.asyncDelete(getRealPath(path), params, callback);
        }

        @Override
        public void asyncDelete(String path, RestfulParametes params, RestfulOptions options,
                RestfulAsyncCallback callback) throws ServiceException {
            rest.asyncDelete(getRealPath(path), params, options, callback);
        }

        @Override
        public void asyncGet(String path, RestfulParametes params, RestfulAsyncCallback callback)
                throws ServiceException {
            rest.asyncGet(getRealPath(path), params, callback);
        }

        @Override
        public void asyncGet(String path, RestfulParametes params, RestfulOptions options,
                RestfulAsyncCallback callback) throws ServiceException {
            rest.asyncGet(getRealPath(path), params, options, callback);
        }

        @Override
        public void asyncPatch(String path, RestfulParametes params, RestfulAsyncCallback callback)
                throws ServiceException {
            rest.asyncPatch(getRealPath(path), params, callback);
        }

        @Override
        public void asyncPatch(String path, RestfulParametes params, RestfulOptions options,
                RestfulAsyncCallback callback) throws ServiceException {
            rest.asyncPatch(getRealPath(path), params, options, callback);
        }

        @Override
        public void asyncPost(String path, RestfulParametes params, RestfulAsyncCallback callback)
                throws ServiceException {
            rest.asyncPost(getRealPath(path), params, callback);
        }

        @Override
        public void asyncPost(String path, RestfulParametes params, RestfulOptions options,
                RestfulAsyncCallback callback) throws ServiceException {
            rest.asyncPost(getRealPath(path), params, options, callback);
        }

        @Override
        public void asyncPut(String path, RestfulParametes params, RestfulAsyncCallback callback)
                throws ServiceException {
            rest.asyncPut(getRealPath(path), params, callback);
        }

        @Override
        public void asyncPut(String path, RestfulParametes params, RestfulOptions options,
                RestfulAsyncCallback callback) throws ServiceException {
            rest.asyncPut(getRealPath(path), params, options, callback);
        }

        /**
         * Synchronous variants return the delegate's response as is and leave status checks to
         * callers such as ResponseUtils.
         */
        @Override
        public RestfulResponse delete(String path, RestfulParametes params) throws ServiceException {
            return rest.delete(getRealPath(path), params);
        }

        @Override
        public RestfulResponse delete(String path, RestfulParametes params, RestfulOptions options)
                throws ServiceException {
            return rest.delete(getRealPath(path), params, options);
        }

        /**
         * HttpClientUtil.get reaches this through the proxy, and the url given there is the path
         * that is appended here.
         */
        @Override
        public RestfulResponse get(String path, RestfulParametes params) throws ServiceException {
            return rest.get(getRealPath(path), params);
        }

        @Override
        public RestfulResponse get(String path, RestfulParametes params, RestfulOptions options)
                throws ServiceException {
            return rest.get(getRealPath(path), params, options);
        }

        @Override
        public RestfulResponse head(String path, RestfulParametes params) throws ServiceException {
            return rest.head(getRealPath(path), params);
        }

        @Override
        public RestfulResponse head(String path, RestfulParametes params, RestfulOptions options)
                throws ServiceException {
            return rest.head(getRealPath(path), params, options);
        }

        @Override
        public RestfulResponse patch(String path, RestfulParametes params) throws ServiceException {
            return rest.patch(getRealPath(path), params);
        }

        @Override
        public RestfulResponse patch(String path, RestfulParametes params, RestfulOptions options)
                throws ServiceException {
            return rest.patch(getRealPath(path), params, options);
        }

        @Override
        public RestfulResponse post(String path, RestfulParametes params) throws ServiceException {
            return rest.post(getRealPath(path), params);
        }

        @Override
        public RestfulResponse post(String path, RestfulParametes params, RestfulOptions options)
                throws ServiceException {
            return rest.post(getRealPath(path), params, options);
        }

        @Override
        public RestfulResponse put(String path, RestfulParametes params) throws ServiceException {
            return rest.put(getRealPath(path), params);
        }

        @Override
        public RestfulResponse put(String path, RestfulParametes params, RestfulOptions options)
                throws ServiceException {
            return rest.put(getRealPath(path), params, options);
        }

    }
}
