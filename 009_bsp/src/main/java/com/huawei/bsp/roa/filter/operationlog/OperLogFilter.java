package com.huawei.bsp.roa.filter.operationlog;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * A Filter class for operational log storing.
 *
 */
public class OperLogFilter implements Filter {
    /**
     * Manage the logs in this oss component.
     */
    private static final OssLog LOG = OssLogFactory.getLogger(OperLogFilter.class);

    /**
     * Filter initialization method, called once by the system.
     *
     * @param filterConfig filter Config
     * @throws ServletException Servlet Exception
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        LOG.info("{} inited", OperLogFilter.class.getName());
    }

    /**
     * Hands the request to the registered operational log implementation,
     * or passes it down the chain if there is none.
     *
     * @param request  the ServletRequest.
     * @param response the ServletResponse.
     * @param chain    the FilterChain.
     * @throws IOException      Exception
     * @throws ServletException Servlet Exception
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException {
        LOG.debug("OperLogFilter begin!");

        // Looked up on every request rather than cached. It is null until Spring has set the
        // context, or when no IOperationalLog bean exists.
        IOperationalLog operLogImpl = SpringContextHolder.get1BeanOfType(IOperationalLog.class);
        // Without an implementation the request still goes down the chain instead of being
        // dropped.
        if (null == operLogImpl) {
            LOG.error("Implement of IOperLog is null.");
            doOperFilter(request, response, chain);
            return;
        }

        // This filter does not call chain.doFilter on this path; the implementation must do it, or
        // the request stops here.
        operLogImpl.recordOperLog(request, response, chain);
        LOG.debug("OperLogFilter end! URL={}.", request.getRemoteAddr());
    }

    /**
     * The filter destroy method, called once by the system.
     */
    @Override
    public void destroy() {
        LOG.info("{} destroyed", OperLogFilter.class.getName());
    }

    private static void doOperFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException {
        try {
            chain.doFilter(request, response);
        } catch (Exception e) {
            // Any exception from later filters or the servlet becomes a 500 here instead of
            // propagating. The cast requires an HttpServletResponse, and sendError throws
            // IllegalStateException if the response is already committed.
            HttpServletResponseWrapper warp = new HttpServletResponseWrapper((HttpServletResponse) response);
            warp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                "occur An unknown exception:" + e.getMessage());
            LOG.error("NOT an oper log error! "
                + "there is an exception when the filterchain handling the next filter,"
                + "caught by the oper log filter: ", e);
        }
    }
}
