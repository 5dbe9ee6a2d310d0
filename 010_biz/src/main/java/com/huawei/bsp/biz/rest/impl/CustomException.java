package com.huawei.bsp.biz.rest.impl;

import javax.servlet.http.HttpServletRequest;

/**
 * 自定义异常接口实现这个接口后可以定义自己返回的异常消息和HTTP错误码
 *
 */
public interface CustomException {
    /**
     * Get the HTTP CODE which expected to return
     *
     * @return http code.
     */
    int getHttpCode();

    /**
     * Format exception  message
     *
     * @param httpServletRequest http servlet request.
     * @return response string.
     */
    String formatMessage(HttpServletRequest httpServletRequest);
}
