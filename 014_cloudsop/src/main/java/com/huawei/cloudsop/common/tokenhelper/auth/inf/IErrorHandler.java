package com.huawei.cloudsop.common.tokenhelper.auth.inf;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles errors of a request
 *
 */
public interface IErrorHandler {
    /**
     * value: errorHandler
     */
    String ERROR_HANDLER_NAME = "errorHandler";

    /**
     * error handler
     *
     * @param request  request
     * @param response response
     */
    void doHandle(HttpServletRequest request, HttpServletResponse response);
}
