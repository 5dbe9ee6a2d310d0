package com.huawei.bsp.biz.rest;

import com.huawei.bsp.biz.api.AppVersionFactory;
import com.huawei.bsp.biz.util.HttpUtil;
import com.huawei.bsp.deploy.util.SystemUtil;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.util.restclient.Restful;
import com.huawei.bsp.roa.util.restclient.RestfulAsyncCallback;
import com.huawei.bsp.roa.util.restclient.RestfulOptions;
import com.huawei.bsp.roa.util.restclient.RestfulParametes;
import com.huawei.bsp.roa.util.restclient.RestfulResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * 提供后台访问的Rest服务
 * <p>
 * 该方法主要提供两种入参情况：
 * 1.服务路径不带协议(若已配置了后台ER地址，会自动拼接)。
 *  注：row-server后台访问中，服务路径形如：/billings；
 * 2.服务路径带https协议
 *  注：autoserver、Portal后台访问中，服务路径形如：https://<ip>:<port>/autoserver/templates/executions
 */
public class HttpsBackendRest implements Restful {
    // 请求协议
    private static final String REQUEST_SCHEME = "https://";

    // Portal后台访问配置Frontend平台内的Backend ER的主机
    private static final String GLOBAL_BACKEND_LBFLOAT_IP_ADDR = "globalBackendLBFloatIPAddr";

    // Portal后台访问配置Frontend平台内的Backend ER的端口
    private static final String BACKEND_ER_PORT = "26330";

    /**
     * Joins host and BACKEND_ER_PORT when backendErAddress is built below.
     */
    private static final String BACKEND_ER_COLON = ":";

    // 后台访问配置的Frontend平台内的Backend ER地址
    private static String backendErAddress = null;

    static {
        // Read once at class load. A missing, empty or whitespace-only value leaves
        // backendErAddress null, and getRealPath then passes every path through unchanged.
        String globalBackendLBFloatIPAddr = checkTrim(
            SystemUtil.getenv(GLOBAL_BACKEND_LBFLOAT_IP_ADDR));

        // 配置了后台访问浮动IP时，拼接ER地址
        if (StringUtils.isNotEmpty(globalBackendLBFloatIPAddr)) {
            // IPv6地址拼接时需加上方括号
            globalBackendLBFloatIPAddr = HttpUtil.isIPv6Address(globalBackendLBFloatIPAddr)
                ? ("[" + globalBackendLBFloatIPAddr + "]") : globalBackendLBFloatIPAddr;

            backendErAddress = REQUEST_SCHEME + globalBackendLBFloatIPAddr
                + BACKEND_ER_COLON + BACKEND_ER_PORT;
        }
    }

    /**
     * Every request is delegated to this client after its path has been rewritten by getRealPath;
     * the options, parameters and callbacks are passed on as given.
     */
    private final Restful rest;

    /**
     * 构造函数
     */
    public HttpsBackendRest() {
        // The client is chosen through the AppVersion provider that AppVersionFactory finds;
        // construction throws ServiceConfigurationError when no provider exists.
        rest = AppVersionFactory.getRestful();
    }

    /**
     * 发起https GET 请求
     * @param servicePath Service Path
     * @param restParametes RestfulParametes
     * @return RestfulResponse
     */
    @Override
    public RestfulResponse get(String servicePath, RestfulParametes restParametes) throws ServiceException {
        return rest.get(getRealPath(servicePath, null), restParametes);
    }

    /**
     * 发起https GET 请求
     * @param servicePath Service Path
     * @param restParametes RestfulParametes
     * @param option RestfulOptions
     * @return RestfulResponse
     */
    @Override
    public RestfulResponse get(String servicePath, RestfulParametes restParametes, RestfulOptions option)
        throws ServiceException {
        // With options, an explicit host or a positive port in them keeps the path as given, so
        // the options decide the target instead.
        return rest.get(getRealPath(servicePath, option), restParametes, option);
    }

    /**
     * 发起https HEAD 请求
     * @param servicePath Service Path
     * @param restParametes RestfulParametes
     * @return RestfulResponse
     */
    @Override
    public RestfulResponse head(String servicePath, RestfulParametes restParametes) throws ServiceException {
        return rest.head(getRealPath(servicePath, null), restParametes);
    }

    /**
     * 发起https HEAD 请求
     * @param servicePath Service Path
     * @param restParametes RestfulParametes
     * @param option RestfulOptions
     * @return RestfulResponse
     */
    @Override
    public RestfulResponse head(String servicePath, RestfulParametes restParametes, RestfulOptions option)
        throws ServiceException {
        return rest.head(getRealPath(servicePath, option), restParametes, option);
    }

    /**
     * 发起https Async-GET 请求
     * @param servicePath Service Path
     * @param restParametes RestfulParametes
     * @param callback callback
     * @return void
     */
    @Override
    public void asyncGet(String servicePath, RestfulParametes restParametes, RestfulAsyncCallback callback)
        throws ServiceException {
        // Async variants rewrite the path by the same rules; the callback goes to the client
        // untouched.
        rest.asyncGet(getRealPath(servicePath, null), restParametes, callback);
    }

    /**
     * 发起https Async-GET 请求
     * @param servicePath Service Path
     * @param restParametes RestfulParametes
     * @param option RestfulOptions
     * @param callback callback
     * @return void
     */
    @Override
    public void asyncGet(String servicePath, RestfulParametes restParametes, RestfulOptions option,
                         RestfulAsyncCallback callback) throws ServiceException {
        rest.asyncGet(getRealPath(servicePath, option), restParametes, option, callback);
    }

    /**
     * 发起https PUT 请求
     * @param servicePath Service Path
     * @param restParametes RestfulParametes
     * @return RestfulResponse
     */
    @Override
    public RestfulResponse put(String servicePath, RestfulParametes restParametes) throws ServiceException {
        return rest.put(getRealPath(servicePath, null), restParametes);
    }

    /**
     * 发起https PUT 请求
     * @param servicePath Service Path
     * @param restParametes RestfulParametes
     * @param option RestfulOptions
     * @return RestfulResponse
     */
    @Override
    public RestfulResponse put(String servicePath, RestfulParametes restParametes, RestfulOptions option)
        throws ServiceException {
        return rest.put(getRealPath(servicePath, option), restParametes, option);
    }

    /**
     * 发起https PUT Async 请求
     * @param servicePath Service Path
     * @param restParametes RestfulParametes
     * @param callback callback
     * @return void
     */
    @Override
    public void asyncPut(String servicePath, RestfulParametes restParametes, RestfulAsyncCallback callback)
        throws ServiceException {
        rest.asyncPut(getRealPath(servicePath, null), restParametes, callback);
    }

    /**
     * 发起https PUT Async 请求
     * @param servicePath Service Path
     * @param restParametes RestfulParametes
     * @param option RestfulOptions
     * @param callback callback
     */
    @Override
    public void asyncPut(String servicePath, RestfulParametes restParametes, RestfulOptions option,
                         RestfulAsyncCallback callback) throws ServiceException {
        rest.asyncPut(getRealPath(servicePath, option), restParametes, option, callback);
    }

    /**
     * 发起https POST 请求
     * @param servicePath Service Path
     * @param restParametes RestfulParametes
     * @return RestfulResponse
     */
    @Override
    public RestfulResponse post(String servicePath, RestfulParametes restParametes) throws ServiceException {
        return rest.post(getRealPath(servicePath, null), restParametes);
    }

    /**
     * 发起https POST 请求
     * @param servicePath Service Path
     * @param restParametes RestfulParametes
     * @param option RestfulOptions
     * @return RestfulResponse
     */
    @Override
    public RestfulResponse post(String servicePath, RestfulParametes restParametes, RestfulOptions option)
        throws ServiceException {
        return rest.post(getRealPath(servicePath, option), restParametes, option);
    }

    /**
     * 发起https POST Async 请求
     * @param servicePath Service Path
     * @param restParametes RestfulParametes
     * @param callback callback
     */
    @Override
    public void asyncPost(String servicePath, RestfulParametes restParametes, RestfulAsyncCallback callback)
        throws ServiceException {
        rest.asyncPost(getRealPath(servicePath, null), restParametes, callback);
    }

    /**
     * 发起https POST Async 请求
     * @param servicePath Service Path
     * @param restParametes RestfulParametes
     * @param option RestfulOptions
     * @param callback callback
     */
    @Override
    public void asyncPost(String servicePath, RestfulParametes restParametes, RestfulOptions option,
                          RestfulAsyncCallback callback) throws ServiceException {
        rest.asyncPost(getRealPath(servicePath, option), restParametes, option, callback);
    }

    /**
     * 发起https DELETE 请求
     * @param servicePath Service Path
     * @param restParametes RestfulParametes
     * @return RestfulResponse
     */
    @Override
    public RestfulResponse delete(String servicePath, RestfulParametes restParametes) throws ServiceException {
        return rest.delete(getRealPath(servicePath, null), restParametes);
    }

    /**
     * 发起https DELETE 请求
     * @param servicePath Service Path
     * @param restParametes RestfulParametes
     * @param option RestfulOptions
     * @return RestfulResponse
     */
    @Override
    public RestfulResponse delete(String servicePath, RestfulParametes restParametes,
                                  RestfulOptions option) throws ServiceException {
        return rest.delete(getRealPath(servicePath, option), restParametes, option);
    }

    /**
     * 发起https DELETE Async 请求
     * @param servicePath Service Path
     * @param restParametes RestfulParametes
     * @param callback callback
     * @return void
     */
    @Override
    public void asyncDelete(String servicePath, RestfulParametes restParametes, RestfulAsyncCallback callback)
        throws ServiceException {
        rest.asyncDelete(getRealPath(servicePath, null), restParametes, callback);
    }

    /**
     * 发起https DELETE Async 请求
     * @param servicePath Service Path
     * @param restParametes RestfulParametes
     * @param option RestfulOptions
     * @param callback callback
     */
    @Override
    public void asyncDelete(String servicePath, RestfulParametes restParametes, RestfulOptions option,
                            RestfulAsyncCallback callback) throws ServiceException {
        rest.asyncDelete(getRealPath(servicePath, option), restParametes, option, callback);
    }

    /**
     * 发起https PATCH 请求
     * @param servicePath Service Path
     * @param restParametes RestfulParametes
     * @return RestfulResponse
     */
    @Override
    public RestfulResponse patch(String servicePath, RestfulParametes restParametes) throws ServiceException {
        return rest.patch(getRealPath(servicePath, null), restParametes);
    }

    /**
     * 发起https PATCH 请求
     * @param servicePath Service Path
     * @param restParametes RestfulParametes
     * @param option RestfulOptions
     * @return RestfulResponse
     */
    @Override
    public RestfulResponse patch(String servicePath, RestfulParametes restParametes,
                                 RestfulOptions option) throws ServiceException {
        return rest.patch(getRealPath(servicePath, option), restParametes, option);
    }

    /**
     * 发起https PATCH Async 请求
     * @param servicePath Service Path
     * @param restParametes RestfulParametes
     * @param callback callback
     */
    @Override
    public void asyncPatch(String servicePath, RestfulParametes restParametes, RestfulAsyncCallback callback)
        throws ServiceException {
        rest.asyncPatch(getRealPath(servicePath, null), restParametes, callback);
    }

    /**
     * 发起https PATCH Async 请求
     * @param servicePath Service Path
     * @param restParametes RestfulParametes
     * @param option RestfulOptions
     * @param callback callback
     * @return void
     */
    @Override
    public void asyncPatch(String servicePath, RestfulParametes restParametes, RestfulOptions option,
                           RestfulAsyncCallback callback) throws ServiceException {
        rest.asyncPatch(getRealPath(servicePath, option), restParametes, option, callback);
    }

    private String getRealPath(String path, RestfulOptions option) {
        String realPath = path;
        // Without a configured address the path is returned as is, including null.
        if (StringUtils.isNotEmpty(backendErAddress)) {
            if (null == option) {
                // With a configured address and no options, a null path throws
                // NullPointerException here.
                if (!path.startsWith(REQUEST_SCHEME)) {
                    realPath = backendErAddress + path;
                }
            } else if (StringUtils.isEmpty(option.getHost()) && option.getPort() <= 0
                && !path.startsWith(REQUEST_SCHEME)) {
                // Reached only when the options name neither a host nor a port above zero.
                realPath = backendErAddress + path;
            }
        }
        return realPath;
    }

    /**
     * Null becomes empty, so the emptiness check in the static block needs no separate null test.
     */
    private static String checkTrim(final String value) {
        if (null != value) {
            return value.trim();
        }
        return "";
    }
}
