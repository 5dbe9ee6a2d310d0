/*
 * Puts a request into servlet async mode by building an AsyncResponseImpl with the given timeout
 * and the shared default timeout handler.
 */
package com.huawei.bsp.roa.async.impl;

import com.huawei.bsp.roa.async.AsyncResponse;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AsyncHttpRequestHandler {
	
	public static AsyncResponse createAsyncResponse(final HttpServletRequest httpRequest,final HttpServletResponse httpResponse,final long timeoutValue){
		return new AsyncResponseImpl(httpRequest, httpResponse, timeoutValue, TimeoutHandlerDefaultImpl.getInstance());
	}
}
