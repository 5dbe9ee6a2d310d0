/*
 * Shared TimeoutHandler whose only action is to resume a timed-out response with null. getInstance
 * is synchronized, so concurrent first calls still create one instance.
 */
package com.huawei.bsp.roa.async.impl;

import com.huawei.bsp.roa.async.AsyncResponse;
import com.huawei.bsp.roa.async.TimeoutHandler;

public class TimeoutHandlerDefaultImpl implements TimeoutHandler{
	private static TimeoutHandler 	defaultTimeoutHandler = null;
	/**
	 * 获取默认超时处理器单例
	 * 
	 * @return 默认超时处理器
	 */
	public static  synchronized TimeoutHandler getInstance() {
		if (defaultTimeoutHandler == null) {
			defaultTimeoutHandler = new TimeoutHandlerDefaultImpl();
		}
		return defaultTimeoutHandler;
	}

	
	/**
	 * 异步超时默认处理：执行resume
	 * @param asyncResponse 超时的异步响应
	 */
	@Override
	public void handleTimeout(AsyncResponse asyncResponse) {
		// If the response was already resumed, resume returns false and nothing more is written.
		asyncResponse.resume(null);
	}

}
