package com.huawei.bsp.roa.async;

/**
 * <p>
 * 该接口定制了异步响应超时的处理。
 * </p>
 *
 */
public interface TimeoutHandler {

    /**
     * <p>
     * 该方法会在异步响应超时的时候被调用。用户在实现此接口
     * 的方法中需要调用AsyncResponse.resume()进行异步回复。
     * </p>
     * 
     * @param asyncResponse
     *            异步结果的处理者
     */
    void handleTimeout(AsyncResponse asyncResponse);
}
