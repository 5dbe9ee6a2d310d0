/*
 * Rejects with 400 any HTTP request whose request URI cannot be parsed as a java.net.URI or
 * changes under URI normalization, logging the URI, user name and client address headers. All
 * other requests, and any non-HTTP request, go on down the chain.
 */
package com.huawei.bsp.roa.web;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("PMD.RelaxedAccessCheck")
public class URLNormalizeFilter implements Filter {

    private static final String                  USERNAME_HEADER      = "x-user-name";

    private static final String                  CLIENT_ADDR_HEADER   = "x-real-client-addr";

    private static final OssLog                  LOGGER = OssLogFactory.getLogger(URLNormalizeFilter.class);

    @SuppressWarnings("PMD.GuardLogStatementJavaUtil")
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
            throws IOException, ServletException {
        if ((request instanceof HttpServletRequest) && (response instanceof HttpServletResponse)) {
            HttpServletRequest req = (HttpServletRequest) request;
            HttpServletResponse res = (HttpServletResponse) response;

            boolean valid = true;
            try {
                String oneCurrentURL = req.getRequestURI();
                // getRequestURI is not decoded, so a string the URI parser rejects, such as one
                // with a raw space, counts as invalid.
                URI convertURL = new URI(oneCurrentURL);
                URI normalizedURL = convertURL.normalize();
                // Any change made by normalization rejects the request: /app/a/../b and /app/./b
                // both become /app/b and fail, while /app/b itself passes.
                if (oneCurrentURL.equals(normalizedURL.toString()) == false) {
                    valid = false;
                }
            }
            catch (URISyntaxException e) {
                valid = false;
            }

            if (valid == false) {
                StringBuilder sb = new StringBuilder();
                sb.append("Unormalized url detected : ").append(req.getRequestURI()).append("; User name : "
                    + req.getHeader(USERNAME_HEADER)).append("; Remote address : "
                    + req.getHeader(CLIENT_ADDR_HEADER));
                LOGGER.error(sb.toString());
                // Sends 400 and returns without passing the request on.
                res.sendError(400, "Unormalized URL");
                return;
            }
        }
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
    }

    @Override
    public void init(final FilterConfig filterConfig) throws ServletException {
    }
}
