/*
 * Exposes the full Restful interface but routes every call through a dynamic proxy that
 * RestAdapterProxy builds around a given client. Each method forwards its arguments unchanged to
 * that proxy, so header setup and the 403 retry live in the proxy's invoke, not here. RestHelper
 * and HttpClientUtil construct one around a concrete client, which brings those steps to every
 * synchronous and asynchronous verb.
 */
package com.huawei.cloudsop.common.tokenhelper.util.rpc;

import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.util.restclient.Restful;
import com.huawei.bsp.roa.util.restclient.RestfulAsyncCallback;
import com.huawei.bsp.roa.util.restclient.RestfulOptions;
import com.huawei.bsp.roa.util.restclient.RestfulParametes;
import com.huawei.bsp.roa.util.restclient.RestfulResponse;

public class RestAdapter implements Restful {
    /**
     * Holds the proxy returned by RestAdapterProxy.getRestful, never the raw client passed to the
     * constructor; every override below calls into it.
     */
    private final Restful rest;

    /**
     * Passes null project parameters and options, so the proxy hands nulls for those two arguments
     * to SIAInterfaceImpl.setTokenToHeaders.
     */
    public RestAdapter(Restful rest) {
        this(rest, null, null);

    }

    /**
     * projectParams and projectOptions are kept by the proxy and passed along on each of its calls
     * to SIAInterfaceImpl.setTokenToHeaders; the wrapped client receives only the per-call
     * arguments.
     */
    public RestAdapter(Restful rest, RestfulParametes projectParams, RestfulOptions projectOptions) {
        this.rest = RestAdapterProxy.getRestful(rest, projectParams, projectOptions);
    }

    /**
     * The proxy replaces a null parameters object with a new RestfulParametes before adding
     * headers, so callers may pass null here.
     */
    @Override
    public RestfulResponse get(String urlString, RestfulParametes restfulParameters) throws ServiceException {
        return rest.get(urlString, restfulParameters);
    }

    /**
     * As with every forwarded call, the proxy treats the first String argument as the path that it
     * normalizes for header setup.
     */
    @Override
    public RestfulResponse head(String urlString, RestfulParametes rp, RestfulOptions ro) throws ServiceException {
        return rest.head(urlString, rp, ro);
    }

    @Override
    public RestfulResponse head(String urlString, RestfulParametes rp) throws ServiceException {
        return rest.head(urlString, rp);
    }

    /**
     * HttpClientUtil.getForIr uses this directly, and HttpClientUtil.get reaches it through
     * RestHelper.restFul(). A 403 status or a matching 403 ServiceException on the first attempt
     * makes the proxy send the request once more.
     */
    @Override
    public RestfulResponse get(String urlString, RestfulParametes restfulParameters, RestfulOptions options)
            throws ServiceException {
        return rest.get(urlString, restfulParameters, options);
    }

    /**
     * Async methods return nothing, so the proxy sees a null result and can retry only when the
     * call itself throws a 403 ServiceException. A 403 delivered later to the callback is not
     * retried.
     */
    @Override
    public void asyncGet(String urlString, RestfulParametes restfulParameters, RestfulAsyncCallback restfulCallback)
            throws ServiceException {
        rest.asyncGet(urlString, restfulParameters, restfulCallback);
    }

    @Override
    public void asyncGet(String urlString, RestfulParametes restfulParameters, RestfulOptions options,
            RestfulAsyncCallback restfulCallback) throws ServiceException {
        rest.asyncGet(urlString, restfulParameters, options, restfulCallback);
    }

    /**
     * The RestfulParametes instance passed in is the one the proxy works on, so the caller's own
     * object gains an x-org-id header if it had none.
     */
    @Override
    public RestfulResponse put(String urlString, RestfulParametes restfulParameters) throws ServiceException {
        return rest.put(urlString, restfulParameters);
    }

    @Override
    public RestfulResponse put(String urlString, RestfulParametes restfulParameters, RestfulOptions options)
            throws ServiceException {
        return rest.put(urlString, restfulParameters, options);
    }

    @Override
    public void asyncPut(String urlString, RestfulParametes restfulParameters, RestfulAsyncCallback restfulCallback)
            throws ServiceException {
        rest.asyncPut(urlString, restfulParameters, restfulCallback);
    }

    @Override
    public void asyncPut(String urlString, RestfulParametes restfulParameters, RestfulOptions options,
            RestfulAsyncCallback restfulCallback) throws ServiceException {
        rest.asyncPut(urlString, restfulParameters, options, restfulCallback);
    }

    /**
     * Like each other verb, this relies on the proxy to fill x-org-id from ContextUtil.getOrgId(),
     * and only when the caller left it empty.
     */
    @Override
    public RestfulResponse post(String urlString, RestfulParametes restfulParameters) throws ServiceException {
        return rest.post(urlString, restfulParameters);
    }

    @Override
    public RestfulResponse post(String urlString, RestfulParametes restfulParameters, RestfulOptions options)
            throws ServiceException {
        return rest.post(urlString, restfulParameters, options);
    }

    @Override
    public void asyncPost(String urlString, RestfulParametes restfulParameters, RestfulAsyncCallback restfulCallback)
            throws ServiceException {
        rest.asyncPost(urlString, restfulParameters, restfulCallback);
    }

    @Override
    public void asyncPost(String urlString, RestfulParametes restfulParameters, RestfulOptions options,
            RestfulAsyncCallback restfulCallback) throws ServiceException {
        rest.asyncPost(urlString, restfulParameters, options, restfulCallback);
    }

    /**
     * No option defaults are added here; only the project options given at construction reach the
     * header step.
     */
    @Override
    public RestfulResponse delete(String urlString, RestfulParametes restfulParameters) throws ServiceException {
        return rest.delete(urlString, restfulParameters);
    }

    @Override
    public RestfulResponse delete(String urlString, RestfulParametes restfulParameters, RestfulOptions options)
            throws ServiceException {
        return rest.delete(urlString, restfulParameters, options);
    }

    @Override
    public void asyncDelete(String urlString, RestfulParametes restfulParameters, RestfulAsyncCallback restfulCallback)
            throws ServiceException {
        rest.asyncDelete(urlString, restfulParameters, restfulCallback);
    }

    @Override
    public void asyncDelete(String urlString, RestfulParametes restfulParameters, RestfulOptions options,
            RestfulAsyncCallback restfulCallback) throws ServiceException {
        rest.asyncDelete(urlString, restfulParameters, options, restfulCallback);
    }

    @Override
    public RestfulResponse patch(String urlString, RestfulParametes restfulParameters) throws ServiceException {
        return rest.patch(urlString, restfulParameters);
    }

    @Override
    public RestfulResponse patch(String urlString, RestfulParametes restfulParameters, RestfulOptions options)
            throws ServiceException {
        return rest.patch(urlString, restfulParameters, options);
    }

    @Override
    public void asyncPatch(String urlString, RestfulParametes restfulParameters, RestfulAsyncCallback restfulCallback)
            throws ServiceException {
        rest.asyncPatch(urlString, restfulParameters, restfulCallback);
    }

    @Override
    public void asyncPatch(String urlString, RestfulParametes restfulParameters, RestfulOptions options,
            RestfulAsyncCallback restfulCallback) throws ServiceException {
        rest.asyncPatch(urlString, restfulParameters, options, restfulCallback);
    }

}
