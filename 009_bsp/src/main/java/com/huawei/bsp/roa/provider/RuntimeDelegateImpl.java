/*
 * Minimal JAX-RS RuntimeDelegate whose only working method hands out the MediaType header
 * delegate. The JAX-RS MediaType API relies on that delegate to parse and print media types. Every
 * other factory method, and a header delegate for any other type, throws
 * UnsupportedOperationException, so code that needs URI, response, variant, link builders or
 * endpoints cannot run on this delegate.
 */
package com.huawei.bsp.roa.provider;

import javax.ws.rs.core.Application;
import javax.ws.rs.core.Link;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.Variant;
import javax.ws.rs.ext.RuntimeDelegate;

/**
 * ROA使用的JAX-RS RuntimeDelegate：没有JAX-RS实现时由DispatcherServlet安装，只提供MediaType的转换
 *
 */
public class RuntimeDelegateImpl extends RuntimeDelegate {

    private static final MediaTypeHeaderDelegate MEDIA_TYPE_DELEGATE = new MediaTypeHeaderDelegate();

    @SuppressWarnings("unchecked")
    @Override
    public <T> HeaderDelegate<T> createHeaderDelegate(Class<T> type) {
        // The unchecked cast holds because T can only be MediaType on this branch.
        if (type == MediaType.class) {
            return (HeaderDelegate<T>) MEDIA_TYPE_DELEGATE;
        }
        // Other header types, such as cookies or cache control, get no delegate.
        throw new UnsupportedOperationException("no header delegate for " + type);
    }

    @Override
    public UriBuilder createUriBuilder() {
        throw new UnsupportedOperationException("UriBuilder is not supported by ROA");
    }

    @Override
    public Response.ResponseBuilder createResponseBuilder() {
        throw new UnsupportedOperationException("ResponseBuilder is not supported by ROA");
    }

    @Override
    public Variant.VariantListBuilder createVariantListBuilder() {
        throw new UnsupportedOperationException("VariantListBuilder is not supported by ROA");
    }

    @Override
    public <T> T createEndpoint(Application application, Class<T> endpointType) {
        throw new UnsupportedOperationException("Endpoint is not supported by ROA");
    }

    @Override
    public Link.Builder createLinkBuilder() {
        throw new UnsupportedOperationException("Link.Builder is not supported by ROA");
    }
}
