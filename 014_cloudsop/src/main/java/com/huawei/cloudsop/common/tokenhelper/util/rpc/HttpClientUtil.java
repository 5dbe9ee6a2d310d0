/*
 * Builds GET requests from plain header and parameter maps and sends them through one of two
 * Restful clients, both with the same timeout option. get goes through RestHelper.restFul(), so
 * its url is treated as a path appended to the backend address, while getForIr wraps the client
 * from AdapterFactory in a new RestAdapter on each call.
 */
package com.huawei.cloudsop.common.tokenhelper.util.rpc;

import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.util.restclient.RestfulOptions;
import com.huawei.bsp.roa.util.restclient.RestfulParametes;
import com.huawei.bsp.roa.util.restclient.RestfulResponse;
import com.huawei.cloudsop.common.tokenhelper.api.AdapterFactory;

import java.util.Map;

/**
 * 请求调用工具类
 *
 */
public final class HttpClientUtil {

    /**
     * Timeout value handed to RestfulOptions.setRestTimeout for every request sent from this
     * class.
     */
    private static final int REST_TIMEOUT = 300000;

    private HttpClientUtil() {

    }

    public static RestfulResponse get(final String url, final Map<String, String> httpHeaders, final Map<String, String> paramMap)
            throws ServiceException {
        RestfulParametes restfulParametes = setRestfulParamters(httpHeaders, paramMap);
        RestfulOptions options = new RestfulOptions();
        options.setRestTimeout(REST_TIMEOUT);
        return RestHelper.restFul().get(url, restfulParametes, options);
    }

    public static RestfulResponse getForIr(final String url, final Map<String, String> httpHeaders, final Map<String, String> paramMap)
            throws ServiceException {
        RestfulParametes restfulParametes = setRestfulParamters(httpHeaders, paramMap);
        RestfulOptions options = new RestfulOptions();
        options.setRestTimeout(REST_TIMEOUT);
        return new RestAdapter(AdapterFactory.getIRestful().getRestful()).get(url, restfulParametes, options);
    }

    /**
     * Both maps must be non-null, since they are iterated directly. Headers are copied first, a
     * JSON content type is added only when the caller gave no 'Content-Type' key, and then each
     * paramMap entry becomes a request parameter.
     */
    private static RestfulParametes setRestfulParamters(Map<String, String> httpHeaders, Map<String, String> paramMap) {
        RestfulParametes restfulParametes = new RestfulParametes();
        for (Map.Entry<String, String> entry : httpHeaders.entrySet()) {
            restfulParametes.putHttpContextHeader(entry.getKey(), entry.getValue());
        }

        if (!httpHeaders.containsKey("Content-Type")) {
            restfulParametes.putHttpContextHeader("Content-Type", "application/json;charset=UTF-8");
        }

        for (Map.Entry<String, String> entry : paramMap.entrySet()) {
            restfulParametes.put(entry.getKey(), entry.getValue());
        }
        return restfulParametes;
    }
}
