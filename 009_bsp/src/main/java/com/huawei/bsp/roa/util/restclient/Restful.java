/*
 * Contract of a REST client for GET, HEAD, PUT, POST, DELETE and PATCH. Each verb has a blocking
 * call returning a RestfulResponse, and every verb except HEAD also has an async call reporting
 * through a RestfulAsyncCallback. Every operation comes in one form without RestfulOptions and one
 * with them; the options give host, port and timeout.
 */
package com.huawei.bsp.roa.util.restclient;

import com.huawei.bsp.remoteservice.exception.ServiceException;

/**
 * ROA的REST客户端接口：path为绝对URL（http://、https://），或由RestfulOptions的主机与端口补全的服务路径
 *
 */
public interface Restful {

    /**
     * The forms without options cannot supply a host, so in HttpRest a relative servicePath then
     * depends on the system property roa.restclient.server.
     */
    RestfulResponse get(String servicePath, RestfulParametes restParametes) throws ServiceException;

    RestfulResponse get(String servicePath, RestfulParametes restParametes, RestfulOptions options)
        throws ServiceException;

    RestfulResponse head(String servicePath, RestfulParametes restParametes) throws ServiceException;

    RestfulResponse head(String servicePath, RestfulParametes restParametes, RestfulOptions options)
        throws ServiceException;

    /**
     * In HttpRest the async forms return once the request is handed off; the declared
     * ServiceException covers only failures before sending, such as a bad URL, and later failures
     * go to handleExcepion.
     */
    void asyncGet(String servicePath, RestfulParametes restParametes, RestfulAsyncCallback callback)
        throws ServiceException;

    void asyncGet(String servicePath, RestfulParametes restParametes, RestfulOptions options,
        RestfulAsyncCallback callback) throws ServiceException;

    RestfulResponse put(String servicePath, RestfulParametes restParametes) throws ServiceException;

    RestfulResponse put(String servicePath, RestfulParametes restParametes, RestfulOptions options)
        throws ServiceException;

    void asyncPut(String servicePath, RestfulParametes restParametes, RestfulAsyncCallback callback)
        throws ServiceException;

    void asyncPut(String servicePath, RestfulParametes restParametes, RestfulOptions options,
        RestfulAsyncCallback callback) throws ServiceException;

    /**
     * The body comes from the raw data of RestfulParametes; HttpRest sends it for any verb
     * whenever it is set, GET and DELETE included.
     */
    RestfulResponse post(String servicePath, RestfulParametes restParametes) throws ServiceException;

    RestfulResponse post(String servicePath, RestfulParametes restParametes, RestfulOptions options)
        throws ServiceException;

    void asyncPost(String servicePath, RestfulParametes restParametes, RestfulAsyncCallback callback)
        throws ServiceException;

    void asyncPost(String servicePath, RestfulParametes restParametes, RestfulOptions options,
        RestfulAsyncCallback callback) throws ServiceException;

    RestfulResponse delete(String servicePath, RestfulParametes restParametes) throws ServiceException;

    RestfulResponse delete(String servicePath, RestfulParametes restParametes, RestfulOptions options)
        throws ServiceException;

    void asyncDelete(String servicePath, RestfulParametes restParametes, RestfulAsyncCallback callback)
        throws ServiceException;

    void asyncDelete(String servicePath, RestfulParametes restParametes, RestfulOptions options,
        RestfulAsyncCallback callback) throws ServiceException;

    RestfulResponse patch(String servicePath, RestfulParametes restParametes) throws ServiceException;

    RestfulResponse patch(String servicePath, RestfulParametes restParametes, RestfulOptions options)
        throws ServiceException;

    void asyncPatch(String servicePath, RestfulParametes restParametes, RestfulAsyncCallback callback)
        throws ServiceException;

    void asyncPatch(String servicePath, RestfulParametes restParametes, RestfulOptions options,
        RestfulAsyncCallback callback) throws ServiceException;
}
