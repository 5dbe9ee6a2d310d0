/*
 * Lets a request handler answer a servlet request later, from any thread, exactly once. The
 * constructor starts async mode, applies a non-negative timeout and attaches an AsyncListenerImpl
 * that routes timeouts to the TimeoutHandler. setHttpContext, setMethodItem and setRegisterItem
 * should be called before resume, which passes them to ResponseWriter. resume writes either an
 * exception or the data and then completes the context.
 */
package com.huawei.bsp.roa.async.impl;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.roa.async.AsyncResponse;
import com.huawei.bsp.roa.async.TimeoutHandler;
import com.huawei.bsp.roa.common.HttpContext;
import com.huawei.bsp.roa.common.RestMethodItem;
import com.huawei.bsp.roa.common.RestRegisterItem;
import com.huawei.bsp.roa.web.ResponseWriter;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.AsyncContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AsyncResponseImpl implements AsyncResponse {

	private static OssLog log = OssLogFactory.getLogger(AsyncResponseImpl.class);

	private AsyncContext asyncContext = null;
	private TimeoutHandler timeoutHandler = null;
	private HttpContext httpContext=null;
	private RestMethodItem methodItem=null;
	private RestRegisterItem registerItem=null;
	/**
	 * Shared between the handler thread and the container's timeout thread so only the first
	 * resume writes a response.
	 */
	private final AtomicBoolean resumed = new AtomicBoolean(false);

	public AsyncResponseImpl(final HttpServletRequest request, final HttpServletResponse response, final long timeoutValue,
			final TimeoutHandler defaultTimeoutHandler) {
		this.asyncContext = request.startAsync(request, response);
		if (this.asyncContext != null) {
			// A negative timeout leaves the container's default in place; 0 means no timeout under
			// the servlet API.
			if (timeoutValue >= 0) {
				this.asyncContext.setTimeout(timeoutValue);
			}
			AsyncListenerImpl asyncListener = new AsyncListenerImpl(this);
			this.asyncContext.addListener(asyncListener);
		}
		this.timeoutHandler = defaultTimeoutHandler;
	}

	@Override
	public boolean resume(final Object data) {
		// A later call returns false without writing, for example resume(result) after a timeout
		// has already resumed with null.
		if (!resumed.compareAndSet(false, true)) {
			return false;
		}
		HttpServletResponse response=(HttpServletResponse) asyncContext.getResponse();
		HttpServletRequest request=(HttpServletRequest) asyncContext.getRequest();
		try {
			// null is not an Exception, so a timeout's resume(null) goes to writeToResponse with
			// null data.
			if(data instanceof Exception){
				ResponseWriter.handleException(request, response, (Exception) data);
				log.error("the httpRequest {} faile write data to response.",request.getPathInfo());
			}else{
				// Without a register item the response is written unencoded.
				boolean isNeedEncode = (registerItem!=null) && (registerItem.isNeedEncode());
				ResponseWriter.writeToResponse(httpContext, response, data, methodItem,isNeedEncode);
			}
		} catch (IOException e) {
			log.error("the httpRequest {} faile write data to response.",request.getPathInfo());
			// Returns true even when writing fails because this call still used up the single
			// resume; the finally block completes the context either way.
			return true;
		} finally {
			// 完成异步请求
			asyncContext.complete();
		}
		return true;
	}

	public void setTimeoutHandler(final TimeoutHandler timeoutHandler) {
		this.timeoutHandler = timeoutHandler;
	}

	public TimeoutHandler getTimeoutHandler() {
		return this.timeoutHandler;
	}

	
	public void setHttpContext(final HttpContext httpContext) {
		this.httpContext = httpContext;
	}

	
	public void setMethodItem(final RestMethodItem methodItem) {
		this.methodItem = methodItem;
	}

	
	public RestMethodItem getMethodItem() {
		return methodItem;
	}

	public void setRegisterItem(RestRegisterItem regItem) {
		this.registerItem = regItem;
	}

	public RestRegisterItem getRegisterItem() {
		return this.registerItem;
	}
}
