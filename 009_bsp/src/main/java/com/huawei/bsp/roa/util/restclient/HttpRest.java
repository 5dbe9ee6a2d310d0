/*
 * Sends REST calls with the JDK HttpClient, either blocking or asynchronously. Every public method
 * only fixes the HTTP verb and hands off to send or sendAsync, and both of these first call
 * buildRequest. buildRequest gets the URL from buildUrl, then adds the body, headers and timeout;
 * toResponse copies the reply into a RestfulResponse. One HttpClient per instance is shared by all
 * calls. Problems found while building the request are thrown to the caller; network failures are
 * thrown by send but passed to the callback by sendAsync.
 */
package com.huawei.bsp.roa.util.restclient;

import com.huawei.bsp.deploy.util.SystemUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.remoteservice.exception.ServiceException;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Restful的HTTP实现（java.net.http）。服务路径为绝对URL时直接使用；否则拼接RestfulOptions的主机与端口
 * （http协议）；都没有时拼接系统属性roa.restclient.server（如http://127.0.0.1:8080）。网络失败时抛出ServiceException。
 *
 */
public class HttpRest implements Restful {

    /**
     * 服务路径不是绝对URL且没有RestfulOptions主机时使用的服务端地址
     */
    public static final String DEFAULT_SERVER_PROPERTY = "roa.restclient.server";

    private static final OssLog LOGGER = OssLogFactory.getLogger(HttpRest.class);

    /**
     * Header names, compared in lower case, that buildRequest skips, because HttpRequest.Builder
     * rejects these with IllegalArgumentException.
     */
    private static final List<String> RESTRICTED_HEADERS =
        Arrays.asList("connection", "content-length", "expect", "host", "upgrade");

    private static final String CONTENT_TYPE = "Content-Type";

    /**
     * Used only when a body is sent and the caller set no Content-Type in any letter case.
     */
    private static final String DEFAULT_CONTENT_TYPE = "application/json;charset=UTF-8";

    /**
     * Fixed to HTTP/1.1 so no HTTP/2 upgrade is tried, and reused by every synchronous and
     * asynchronous call of this instance.
     */
    private final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    /**
     * Each verb method below passes null options when none are given; all behaviour lives in send
     * and sendAsync.
     */
    @Override
    public RestfulResponse get(String servicePath, RestfulParametes restParametes) throws ServiceException {
        return send("GET", servicePath, restParametes, null);
    }

    @Override
    public RestfulResponse get(String servicePath, RestfulParametes restParametes, RestfulOptions options)
        throws ServiceException {
        return send("GET", servicePath, restParametes, options);
    }

    @Override
    public RestfulResponse head(String servicePath, RestfulParametes restParametes) throws ServiceException {
        return send("HEAD", servicePath, restParametes, null);
    }

    @Override
    public RestfulResponse head(String servicePath, RestfulParametes restParametes, RestfulOptions options)
        throws ServiceException {
        return send("HEAD", servicePath, restParametes, options);
    }

    @Override
    public void asyncGet(String servicePath, RestfulParametes restParametes, RestfulAsyncCallback callback)
        throws ServiceException {
        sendAsync("GET", servicePath, restParametes, null, callback);
    }

    @Override
    public void asyncGet(String servicePath, RestfulParametes restParametes, RestfulOptions options,
        RestfulAsyncCallback callback) throws ServiceException {
        sendAsync("GET", servicePath, restParametes, options, callback);
    }

    @Override
    public RestfulResponse put(String servicePath, RestfulParametes restParametes) throws ServiceException {
        return send("PUT", servicePath, restParametes, null);
    }

    @Override
    public RestfulResponse put(String servicePath, RestfulParametes restParametes, RestfulOptions options)
        throws ServiceException {
        return send("PUT", servicePath, restParametes, options);
    }

    @Override
    public void asyncPut(String servicePath, RestfulParametes restParametes, RestfulAsyncCallback callback)
        throws ServiceException {
        sendAsync("PUT", servicePath, restParametes, null, callback);
    }

    @Override
    public void asyncPut(String servicePath, RestfulParametes restParametes, RestfulOptions options,
        RestfulAsyncCallback callback) throws ServiceException {
        sendAsync("PUT", servicePath, restParametes, options, callback);
    }

    @Override
    public RestfulResponse post(String servicePath, RestfulParametes restParametes) throws ServiceException {
        return send("POST", servicePath, restParametes, null);
    }

    @Override
    public RestfulResponse post(String servicePath, RestfulParametes restParametes, RestfulOptions options)
        throws ServiceException {
        return send("POST", servicePath, restParametes, options);
    }

    @Override
    public void asyncPost(String servicePath, RestfulParametes restParametes, RestfulAsyncCallback callback)
        throws ServiceException {
        sendAsync("POST", servicePath, restParametes, null, callback);
    }

    @Override
    public void asyncPost(String servicePath, RestfulParametes restParametes, RestfulOptions options,
        RestfulAsyncCallback callback) throws ServiceException {
        sendAsync("POST", servicePath, restParametes, options, callback);
    }

    @Override
    public RestfulResponse delete(String servicePath, RestfulParametes restParametes) throws ServiceException {
        return send("DELETE", servicePath, restParametes, null);
    }

    @Override
    public RestfulResponse delete(String servicePath, RestfulParametes restParametes, RestfulOptions options)
        throws ServiceException {
        return send("DELETE", servicePath, restParametes, options);
    }

    @Override
    public void asyncDelete(String servicePath, RestfulParametes restParametes, RestfulAsyncCallback callback)
        throws ServiceException {
        sendAsync("DELETE", servicePath, restParametes, null, callback);
    }

    @Override
    public void asyncDelete(String servicePath, RestfulParametes restParametes, RestfulOptions options,
        RestfulAsyncCallback callback) throws ServiceException {
        sendAsync("DELETE", servicePath, restParametes, options, callback);
    }

    @Override
    public RestfulResponse patch(String servicePath, RestfulParametes restParametes) throws ServiceException {
        return send("PATCH", servicePath, restParametes, null);
    }

    @Override
    public RestfulResponse patch(String servicePath, RestfulParametes restParametes, RestfulOptions options)
        throws ServiceException {
        return send("PATCH", servicePath, restParametes, options);
    }

    @Override
    public void asyncPatch(String servicePath, RestfulParametes restParametes, RestfulAsyncCallback callback)
        throws ServiceException {
        sendAsync("PATCH", servicePath, restParametes, null, callback);
    }

    @Override
    public void asyncPatch(String servicePath, RestfulParametes restParametes, RestfulOptions options,
        RestfulAsyncCallback callback) throws ServiceException {
        sendAsync("PATCH", servicePath, restParametes, options, callback);
    }

    /**
     * Blocks until the whole body has been read as UTF-8. Statuses such as 404 or 500 come back as
     * normal responses; only transport problems or timeouts throw.
     */
    private RestfulResponse send(String method, String path, RestfulParametes params, RestfulOptions options)
        throws ServiceException {
        HttpRequest request = buildRequest(method, path, params, options);
        try {
            return toResponse(client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)));
        } catch (IOException e) {
            LOGGER.error("{} {} failed: {}", method, request.uri(), e.getMessage());
            throw new ServiceException("rest call failed: " + method + " " + request.uri(), e);
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // for code further up the stack.
            Thread.currentThread().interrupt();
            throw new ServiceException("rest call interrupted: " + method + " " + request.uri(), e);
        }
    }

    /**
     * A bad URL or a missing server is thrown here directly; only failures after the client has
     * taken the request reach the callback.
     */
    private void sendAsync(String method, String path, RestfulParametes params, RestfulOptions options,
        RestfulAsyncCallback callback) throws ServiceException {
        HttpRequest request = buildRequest(method, path, params, options);
        CompletableFuture<HttpResponse<String>> future =
            client.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // The handler may run on a client thread rather than the caller's; with a null callback
        // the outcome is simply dropped.
        future.whenComplete((response, ex) -> {
            if (callback == null) {
                return;
            }
            if (ex != null) {
                LOGGER.error("{} {} failed: {}", method, request.uri(), ex.getMessage());
                // The throwable from the future is kept as the cause of the ServiceException given
                // to handleExcepion.
                callback.handleExcepion(new ServiceException("rest call failed: " + method + " " + request.uri(), ex));
            } else {
                callback.callback(toResponse(response));
            }
        });
    }

    private HttpRequest buildRequest(String method, String path, RestfulParametes params, RestfulOptions options)
        throws ServiceException {
        // A null params object is replaced by an empty one, so buildUrl and the header loop always
        // find maps.
        RestfulParametes parametes = params == null ? new RestfulParametes() : params;
        HttpRequest.Builder builder;
        try {
            // URI.create throws IllegalArgumentException for malformed text such as a space in the
            // path; this is turned into the checked ServiceException.
            builder = HttpRequest.newBuilder(URI.create(buildUrl(path, parametes, options)));
        } catch (IllegalArgumentException e) {
            throw new ServiceException("illegal rest url: " + path, e);
        }
        String body = parametes.getRawData();
        // A null raw body sends no body at all, even for POST or PUT, and then no default
        // Content-Type is added.
        builder.method(method,
            body == null ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
        boolean hasContentType = false;
        for (Map.Entry<String, String> header : parametes.getHeaderMap().entrySet()) {
            // Entries with a null name or value, or with a restricted name in any case, are
            // skipped without failing the request.
            if (header.getKey() == null || header.getValue() == null
                || RESTRICTED_HEADERS.contains(header.getKey().toLowerCase(Locale.ENGLISH))) {
                continue;
            }
            // The match ignores case, so a caller's "content-type" also stops the default from
            // being added.
            hasContentType |= CONTENT_TYPE.equalsIgnoreCase(header.getKey());
            builder.header(header.getKey(), header.getValue());
        }
        if (body != null && !hasContentType) {
            builder.header(CONTENT_TYPE, DEFAULT_CONTENT_TYPE);
        }
        // A timeout of zero or less leaves the request without a limit; 5000 becomes 5 seconds,
        // after which send fails with HttpTimeoutException, an IOException, wrapped as
        // ServiceException.
        if (options != null && options.getRestTimeout() > 0) {
            builder.timeout(Duration.ofMillis(options.getRestTimeout()));
        }
        return builder.build();
    }

    /**
     * Joins a base, the service path and the encoded query parameters; only relative paths get a
     * base.
     */
    private static String buildUrl(String path, RestfulParametes params, RestfulOptions options)
        throws ServiceException {
        String servicePath = path == null ? "" : path;
        StringBuilder url = new StringBuilder();
        String lower = servicePath.toLowerCase(Locale.ENGLISH);
        // The scheme check ignores case, and an absolute URL is used as given, ignoring host, port
        // and the system property.
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
            if (options != null && options.getHost() != null && !options.getHost().isEmpty()) {
                String host = options.getHost();
                url.append("http://").append(host.indexOf(':') >= 0 && !host.startsWith("[") ? "[" + host + "]" : host);
                if (options.getPort() > 0) {
                    url.append(':').append(options.getPort());
                }
            } else {
                // Read only when no host is given; if it is missing or empty, the call fails
                // before anything is sent.
                String server = SystemUtil.getProperty(DEFAULT_SERVER_PROPERTY);
                if (server == null || server.isEmpty()) {
                    throw new ServiceException("no server for rest path " + servicePath
                        + ": give an absolute url, RestfulOptions host or system property " + DEFAULT_SERVER_PROPERTY);
                }
                url.append(server.endsWith("/") ? server.substring(0, server.length() - 1) : server);
            }
            // A leading slash is added when missing, so "a/b" and "/a/b" build the same URL; a
            // null path ends at the base plus "/".
            if (!servicePath.startsWith("/")) {
                url.append('/');
            }
        }
        url.append(servicePath);
        // If the path already has a query, parameters continue it with '&'; for example, /x?a=1
        // with b=2 gives /x?a=1&b=2.
        char separator = servicePath.indexOf('?') >= 0 ? '&' : '?';
        // Keys and values are form-encoded (a space becomes +), and their order follows the
        // parameter map's iteration order.
        for (Map.Entry<String, String> param : params.getParamMap().entrySet()) {
            url.append(separator).append(encode(param.getKey())).append('=').append(encode(param.getValue()));
            separator = '&';
        }
        return url.toString();
    }

    private static String encode(String value) {
        // A null key or value becomes empty, giving k= rather than k=null.
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Several values of one header are joined with commas. The copy is a plain HashMap, so lookups
     * in it are case-sensitive, unlike lookups on HttpHeaders.
     */
    private static RestfulResponse toResponse(HttpResponse<String> httpResponse) {
        RestfulResponse response = new RestfulResponse();
        response.setStatus(httpResponse.statusCode());
        response.setResponseContent(httpResponse.body());
        Map<String, String> headers = new HashMap<>();
        HttpHeaders httpHeaders = httpResponse.headers();
        for (Map.Entry<String, List<String>> header : httpHeaders.map().entrySet()) {
            headers.put(header.getKey(), String.join(",", header.getValue()));
        }
        response.setRespHeaderMap(headers);
        return response;
    }
}
