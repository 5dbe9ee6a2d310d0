/*
 * Admits HTTP requests against allow and deny patterns. init reads them with Jackson from a JSON
 * file named by the configFileName init parameter, relative to the application root. A pattern may
 * constrain one header, the method, the exact path and a segment-wise path prefix; fields left
 * unset match anything. A request goes on only if some allow pattern matches and no deny pattern
 * does. Otherwise it is logged with the user name and client address headers and answered with
 * 403. If the config cannot be read, the filter stays disabled and passes everything.
 */
package com.huawei.bsp.roa.web;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.bsp.log.Logger;
import com.huawei.bsp.log.OssLogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("PMD.RelaxedAccessCheck")
public class URLPatternFilter implements Filter {

    /**
     * Header condition: holds when the request header called name equals value exactly.
     */
    static class RequestHeader {
        private String name  = null;
        private String value = null;

        public void setName(final String name) {
            this.name = name;
        }

        public void setValue(final String value) {
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * One request pattern. Each non-null field is a condition and all set conditions must hold, so
     * a pattern with no fields matches every request.
     */
    static class RequestFormat {
        private RequestHeader header    = null;
        private String        method    = null;
        private String        urlEquals = null;
        private String        urlPrefix = null;

        public void setHeader(final RequestHeader header) {
            this.header = header;
        }

        public void setMethod(final String method) {
            this.method = method;
        }

        public void setUrlEquals(final String urlEquals) {
            this.urlEquals = urlEquals;
        }

        public void setUrlPrefix(final String urlPrefix) {
            this.urlPrefix = urlPrefix;
        }

        public RequestHeader getHeader() {
            return header;
        }

        public String getMethod() {
            return method;
        }

        public String getUrlEquals() {
            return urlEquals;
        }

        public String getUrlPrefix() {
            return urlPrefix;
        }
    }

    /**
     * Root of the JSON config, holding the allow and deny lists of patterns.
     */
    static class URLList {
        private List<RequestFormat> allow = null;
        private List<RequestFormat> deny  = null;

        public List<RequestFormat> getAllow() {
            return allow;
        }

        public List<RequestFormat> getDeny() {
            return deny;
        }
    }

    private static final Logger LOGGER             = OssLogFactory.getLogger(URLPatternFilter.class);

    private static final String CONFIG_INIT_PARAM  = "configFileName";

    private static final String CLIENT_ADDR_HEADER = "x-real-client-addr";

    private static final String USERNAME_HEADER    = "x-user-name";

    private URLList             urlList;

    /**
     * Stays false unless the config was parsed; while false every request passes through.
     */
    private boolean             enabled            = false;

    @SuppressWarnings("PMD.GuardLogStatementJavaUtil")
    public void init(final FilterConfig fConfig) throws ServletException {
        String cfgPath = fConfig.getInitParameter(CONFIG_INIT_PARAM);
        // Only a successful parse returns early. A missing parameter, an unreadable file or a read
        // error falls through to the warning and leaves the filter disabled.
        if (!(cfgPath == null || cfgPath.isEmpty())) {
            File path = new File(DefaultEnvUtil.getAppRoot(), cfgPath);
            if (path.isFile() && path.canRead()) {
                ObjectMapper mapper = new ObjectMapper();
                InputStream is = null;
                try {
                    is = new FileInputStream(path);
                    urlList = mapper.readValue(is, URLList.class);
                    enabled = true;
                    return;
                }
                catch (IOException e) {
                    LOGGER.error("read filter config fail!");
                }
                finally {
                    // The stream is closed whether or not parsing succeeded; a close failure is
                    // only logged.
                    if (is != null) {
                        try {
                            is.close();
                        }
                        catch (IOException e) {
                            LOGGER.error("close fail!");
                        }
                    }
                }
            }
        }
        LOGGER.warn("filter not properly configurured, please check parameter and config file.");
    }

    public void destroy() {
    }

    @SuppressWarnings("PMD.GuardLogStatementJavaUtil")
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
            throws IOException, ServletException {
        // A denied request has its URI, user name and client address logged, gets 403, and never
        // reaches the chain.
        if (enabled) {
            boolean isAllow = false;

            HttpServletRequest req = (HttpServletRequest) request;
            HttpServletResponse res = (HttpServletResponse) response;
            isAllow = this.filter(req);
            if (!isAllow) {
                StringBuilder sb = new StringBuilder();
                sb.append("Access illegal url : ").append(req.getRequestURI()).append("; User name : ")
                    .append(req.getHeader(USERNAME_HEADER)).append("; Remote address : ")
                    .append(req.getHeader(CLIENT_ADDR_HEADER));
                LOGGER.error(sb.toString());
                res.sendError(403, "URL access error : not allowed.");
                return;
            }
        }
        chain.doFilter(request, response);
    }

    /**
     * Allow is checked first, and a deny match overrides an allow match.
     */
    private boolean filter(final HttpServletRequest req) {
        final List<RequestFormat> allow = this.urlList.getAllow();
        final List<RequestFormat> deny = this.urlList.getDeny();

        if (!filterWhiteList(req, allow)) {
            return false;
        }

        if (!filterBlackList(req, deny)) {
            return false;
        }

        return true;
    }

    private boolean filterBlackList(final HttpServletRequest req, final List<RequestFormat> deny) {
        // No deny list means nothing is blocked.
        if (deny == null) {
            return true;
        }
        String path = this.getRequestPath(req);

        for (RequestFormat rf : deny) {
            // Example: a deny entry with method DELETE and urlPrefix /app/api blocks DELETE
            // /app/api/x, but not GET /app/api/x or DELETE /app/apix.
            boolean match = headerMatch(rf, req) && methodMatch(rf, req) && urlEqualsMatch(rf, path)
                    && urlPrefixMatch(rf, path);
            if (match) {
                return false;
            }
        }

        return true;
    }

    private boolean urlPrefixMatch(final RequestFormat rf, final String path) {
        final String urlPrefix = rf.getUrlPrefix();
        if (urlPrefix != null) {
            return this.startWith(path, urlPrefix);
        }
        return true;
    }

    private boolean urlEqualsMatch(final RequestFormat rf, final String path) {
        final String urlEquals = rf.getUrlEquals();
        if (urlEquals != null) {
            return urlEquals.equals(path);
        }
        return true;
    }

    private boolean methodMatch(final RequestFormat rf, final HttpServletRequest req) {
        final String method = rf.getMethod();
        if (method != null) {
            // The comparison is case-sensitive, so GET in the config does not match get.
            return method.equals(req.getMethod());
        }
        return true;
    }

    private boolean headerMatch(final RequestFormat rf, final HttpServletRequest req) {
        final RequestHeader requestHeader = rf.getHeader();
        if (requestHeader != null) {
            final String headerName = requestHeader.getName();
            final String headerValue = requestHeader.getValue();
            // A request lacking the header gets null from getHeader and so fails this condition.
            return headerValue.equals(req.getHeader(headerName));
        }
        return true;
    }

    /**
     * Segment-aware prefix test: /app/api matches /app/api and /app/api/x but not /app/apix.
     */
    private boolean startWith(final String url, final String prefix) {

        if (url.startsWith(prefix) == true) {
            String ends = url.substring(prefix.length());
            if (ends.isEmpty() || ends.startsWith("/")) {
                return true;
            }
        }
        return false;
    }

    private boolean filterWhiteList(final HttpServletRequest req, final List<RequestFormat> allow) {
        // A missing allow list, like an empty one, denies every request while the filter is
        // enabled.
        if (allow == null) {
            return false;
        }

        String path = this.getRequestPath(req);

        for (RequestFormat rf : allow) {
            boolean match = headerMatch(rf, req) && methodMatch(rf, req) && urlEqualsMatch(rf, path)
                    && urlPrefixMatch(rf, path);
            if (match) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins context path, servlet path and path info, without the query string.
     */
    private String getRequestPath(final HttpServletRequest req) {
        String path = req.getContextPath() + req.getServletPath();
        String pathinfo = req.getPathInfo();
        if (null != pathinfo) {
            path += pathinfo;
        }
        return path;
    }
}
