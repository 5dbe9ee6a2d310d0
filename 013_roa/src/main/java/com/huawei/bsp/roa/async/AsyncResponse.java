package com.huawei.bsp.roa.async;

/**
 * <p>
 * 该接口保存着异步响应相关信息，用来返回异步响应结果。
 * </p>
 *
 */
public interface AsyncResponse {

    /**
     * <p>
     * 该方法设置了异步请求的结果。
     * </p>
     * 
     * @param response
     *            表示回复的数据结果
     * @return 设置结果成功时返回true
     */
    boolean resume(Object response);

    /**
     * <p>
     * 为该异步响应设置一个超时处理函数。
     * </p>
     * 
     * @param handler
     *            超时处理函数
     */
    void setTimeoutHandler(TimeoutHandler handler);
}
