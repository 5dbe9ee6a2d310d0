/*
 * Sets an organisation id for downstream code when SaaS mode is on. It takes the id from the
 * x-org-id header or, only when that header is empty, from the org id inside a parsed
 * x-user-token. A token that fails to parse is logged and the request still continues without an
 * org id.
 */
package com.huawei.cloudsop.common.tokenhelper.filter;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.cloudsop.common.tokenhelper.exception.AuthServiceException;
import com.huawei.cloudsop.common.tokenhelper.token.CommonTokenManager;
import com.huawei.cloudsop.common.tokenhelper.token.OMToken;
import com.huawei.cloudsop.common.tokenhelper.util.TokenParseUtil;
import com.huawei.cloudsop.common.tokenhelper.util.env.SysEnvironment;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * the filter for org header
 */
public class OrgFilter implements Filter {
    private static final OssLog LOGGER = OssLogFactory.getLogger(OrgFilter.class);

    private static final String OM_TOKEN_HEADER_NAME = "x-user-token";

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {

        // Outside SaaS mode, requests pass straight through and no org id is set.
        if (!SysEnvironment.isEnableSaaS()) {
            filterChain.doFilter(request, response);
            return;
        }

        if (!(request instanceof HttpServletRequest)) {
            return;
        }
        HttpServletRequest httpReq = TokenParseUtil.getMutableHttpServletRequest((HttpServletRequest) request);
        String orgId = httpReq.getHeader("x-org-id");
        try {
            if (StringUtils.isNotEmpty(orgId)) {
                ContextUtil.setOrgId(orgId);
            } else if (StringUtils.isNotEmpty(httpReq.getHeader(OM_TOKEN_HEADER_NAME))) {
                OMToken token = CommonTokenManager.getInstanse().parserOMToken(httpReq);
                // A null token leaves no org id set, but the request still reaches the chain.
                if (token != null) {
                    String tokenOrgId = token.getOrgId();
                    ContextUtil.setOrgId(tokenOrgId);
                }
            }
            filterChain.doFilter(request, response);
        } catch (AuthServiceException e) {
            LOGGER.error("auth failed.", e);
            //解析失败, 不做处理
            filterChain.doFilter(request, response);
        } finally {
            // Runs on every exit from the try, including when the chain throws, so the org id set
            // above is removed once the request has been handled.
            ContextUtil.removeOrgId();
        }
    }
}
