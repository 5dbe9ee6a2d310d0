package com.huawei.bsp.roa.filter.operationlog;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Interface for operational Log collecting.
 */
public interface IOperationalLog {
    /**
     * Record operational log.
     *
     * @param request  the ServletRequest.
     * @param response the ServletResponse.
     * @param chain    the FilterChain.
     */
    void recordOperLog(ServletRequest request, ServletResponse response, FilterChain chain);
}
