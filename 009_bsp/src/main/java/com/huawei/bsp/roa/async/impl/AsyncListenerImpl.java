/*
 * Servlet async listener that AsyncResponseImpl attaches to its context. An error logs the request
 * path and completes the context at once. A timeout logs the path and hands the response to its
 * TimeoutHandler, which by default resumes it with null. Start and complete events are ignored.
 */
package com.huawei.bsp.roa.async.impl;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.io.IOException;

import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;
import javax.servlet.http.HttpServletRequest;

public class AsyncListenerImpl implements AsyncListener {

	private static OssLog log = OssLogFactory.getLogger(AsyncListenerImpl.class);
	private AsyncResponseImpl asyncResponse = null;

	public AsyncListenerImpl(final AsyncResponseImpl asyncResponse) {
		if (asyncResponse != null) {
			// A null response is ignored, leaving the field null so a timeout is only logged.
			this.asyncResponse = asyncResponse;
		}
	}

	public void onComplete(AsyncEvent asyncEvent) throws IOException {
	}

	public void onError(AsyncEvent asyncEvent) throws IOException {
		HttpServletRequest httpServletRequest=(HttpServletRequest) asyncEvent.getAsyncContext().getRequest();
		// getPathInfo returns null when the servlet mapping leaves no extra path after the servlet
		// path.
		log.error("the httpRequest path={} is error.",httpServletRequest.getPathInfo());
		// 完成异步请求
		asyncEvent.getAsyncContext().complete();
	}

	public void onStartAsync(AsyncEvent asyncEvent) throws IOException {
	}

	public void onTimeout(AsyncEvent asyncEvent) throws IOException {
		HttpServletRequest httpServletRequest=(HttpServletRequest) asyncEvent.getAsyncContext().getRequest();
		log.error("the httpRequest path={} is timeout.",httpServletRequest.getPathInfo());
		// Completing the context is left to the handler; the default one does it through resume.
		if (asyncResponse != null) {
			asyncResponse.getTimeoutHandler().handleTimeout(asyncResponse);
		}
	}
}
