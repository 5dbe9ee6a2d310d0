package com.huawei.bsp.roa.exceptionFrame;

import javax.servlet.http.HttpServletRequest;

/**
 * Formats error responses. getHttpCode receives only the throwable, so the status cannot depend on
 * the request, unlike needFormat and formatException.
 */
public interface ExServiceExceptionHandler {
    /**
     * Determine if you need to format the body according to the request
     * @param httpServletRequest  request object
     * @param throwable   exception
     * @return Returns true variables, otherwise it is false
     */
    boolean  needFormat(HttpServletRequest httpServletRequest ,Throwable throwable);

    /**
     * Assemble the body
     * @param httpServletRequest  request object
     * @param throwable      exception
     * @return body
     */
    Object  formatException(HttpServletRequest httpServletRequest , Throwable throwable);

    /**
     * Get the Http Code the return will use
     *
     * @param throwable    exception
     * @return http code
     */
    int getHttpCode(Throwable throwable);
}
