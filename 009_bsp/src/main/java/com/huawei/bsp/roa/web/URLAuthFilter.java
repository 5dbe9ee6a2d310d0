/*
 * Guards URLs by operation rights. init parses an XML file under the application root into a
 * sorted list of url-to-operation items, and loads an Authentication class named by a system
 * property or a default. If either step fails, the filter stays disabled and every request passes.
 * For HTTP requests whose x-reqfrom header equals "er" in any case, filter builds the request path
 * and picks the longest configured url that is a segment-wise prefix of it. It then gathers all
 * operations under that url and asks the Authentication whether the x-user-roles header grants any
 * of them; a refusal or a service error is logged and answered with 403.
 */
package com.huawei.bsp.roa.web;

import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.util.Authentication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.ArrayUtils;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@SuppressWarnings("PMD.RelaxedAccessCheck")
public class URLAuthFilter implements Filter {

    private static final String CONFIG_FILE = DefaultEnvUtil.getAppRoot() + "/etc/framework/url.auth.xml";

    private static final String CLIENT_ADDR_HEADER = "x-real-client-addr";

    private static final String USERNAME_HEADER = "x-user-name";

    private static final String HEADER_ROLE = "x-user-roles";

    private static final String HEADER_FROM_BROWSER = "x-reqfrom";

    private static final String DEFAULT_AUTH_CLASS_PROPERTY = "com.huawei.bsp.roa.web.auth.class";

    private static final String DEFAULT_AUTH_CLASS = "com.huawei.bsp.biz.common.boot.AuthenticationAdapter";

    private static final OssLog LOGGER = OssLogFactory.getLogger(URLAuthFilter.class);

    /**
     * Set true only after both the config items and the Authentication instance are loaded; while
     * false every request goes straight to the chain.
     */
    private boolean                      enabled   = false;

    private Authentication               auth      = null;

    /**
     * Kept in AuthItem order; filter relies on that order to reach the longest matching url first
     * and to find all operations of one url next to each other.
     */
    private List<AuthItem>               authItems = null;

    /**
     * One url paired with one operation id; a url listed under several operations yields several
     * items. Equality and hashing use only url, so items that differ only in operation are equal.
     */
    static class AuthItem implements Comparable<AuthItem> {
        String url;
        String operation;

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof AuthItem)) {
                return false;
            }
            AuthItem other = (AuthItem) obj;
            if (this.url == null) {
                if (other.url != null) {
                    return false;
                }
            }
            else if (!this.url.equals(other.url)) {
                return false;
            }
            return true;
        }

        // Descending by url, so a longer url sorts before any url that is its prefix.
        @Override
        public int compareTo(AuthItem authItem) {
            // Items with the same url compare as 0; Collections.sort is stable, so such items stay
            // adjacent and keep their document order.
            if (this.equals(authItem)) {
                return 0;
            }
            return authItem.url.compareTo(this.url);
        }

        @Override
        public int hashCode() {
            final int primer = 31;
            int result = 1;
            // With result fixed at 1 this is 31 plus the url hash, or 31 for a null url.
            return primer * result + ((this.url == null) ? 0 : this.url.hashCode());
        }
    }

    @Override
    public void destroy() {
    }

    /**
     * Non-HTTP requests and a disabled filter skip the check. A denied request has its URI, user
     * name and client address headers logged, gets 403, and never reaches the chain.
     */
    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
            throws IOException, ServletException {
        if (enabled && ((request instanceof HttpServletRequest) && (response instanceof HttpServletResponse))) {
            HttpServletRequest req = (HttpServletRequest) request;
            HttpServletResponse res = (HttpServletResponse) response;
            boolean authorrized = this.filter(req, res, chain);
            if (!authorrized) {
                StringBuilder sb = new StringBuilder();
                sb.append("Access unauthorized url : ").append(req.getRequestURI()).append("; User name : "
                    + req.getHeader(USERNAME_HEADER)).append("; Remote address : "
                    + req.getHeader(CLIENT_ADDR_HEADER));
                LOGGER.error(sb.toString());
                res.sendError(403, "URL access error : no right.");
                return;
            }
        }
        chain.doFilter(request, response);
    }

    /**
     * Returns true unless the check runs and fails; only requests whose x-reqfrom header equals
     * "er", ignoring case, are checked at all.
     */
    @SuppressWarnings("PMD.GuardLogStatementJavaUtil")
    private boolean filter(final HttpServletRequest request, final HttpServletResponse response, final FilterChain chain)
            throws IOException, ServletException {
        String flag = request.getHeader(HEADER_FROM_BROWSER);
        if ("er".equalsIgnoreCase(flag)) {
            // The path excludes the query string: context /app, servlet /rest and path info
            // /users/1 give /app/rest/users/1.
            String path = request.getContextPath() + request.getServletPath();
            String pathinfo = request.getPathInfo();
            if (null != pathinfo) {
                path += pathinfo;
            }

            String roles = request.getHeader(HEADER_ROLE);
            String lastURL = null;
            List<String> operationIDs = new ArrayList<String>();
            // Example with items /app/rest/users (op A), /app/rest/users (op B), /app/rest (op C)
            // and path /app/rest/users/1: the first match sets lastURL and collects A, B is added,
            // then /app/rest differs and the loop breaks, so C is never asked.
            for (AuthItem item : authItems) {
                if (startWith(path, item.url) == false) {
                    continue;
                }

                if (lastURL == null) {
                    lastURL = item.url;
                    operationIDs.add(item.operation);
                    continue;
                }

                if (lastURL.equals(item.url) == false) {
                    break;
                }
                operationIDs.add(item.operation);
            }
            // A path covered by no configured url is allowed.
            if (lastURL == null) {
                return true;
            }
            else {
                try {
                    // One result comes back per operation id; access is granted if the roles pass
                    // any one of them.
                    boolean[] result = auth.auth(operationIDs.toArray(new String[0]), roles);
                    return ArrayUtils.contains(result, true);
                }
                catch (ServiceException e) {
                    LOGGER.error("auth service not available.");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Segment-aware prefix test: /app/rest matches /app/rest and /app/rest/x but not /app/restx. A
     * prefix ending in / matches only when the remainder is empty or starts with another /.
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

    /**
     * Only an IllegalStateException from either step disables the filter; authItems may already be
     * set when newAuth fails, but enabled then stays false.
     */
    @Override
    public void init(final FilterConfig filterConfig) throws ServletException {
        try {
            authItems = this.readAuthItems();
            auth = this.newAuth();
            enabled = true;
        }
        catch (IllegalStateException e) {
            LOGGER.warn("URLAuthFilter disabled. " + e.getMessage());
            enabled = false;
        }
    }

    private Authentication newAuth() throws IllegalStateException {
        try {
            // The system property, when set, names the class; it must have an accessible
            // no-argument constructor and implement Authentication.
            String name = System.getProperty(DEFAULT_AUTH_CLASS_PROPERTY, DEFAULT_AUTH_CLASS);
            Class<?> clazz = Class.forName(name);
            return (Authentication) clazz.newInstance();
        }
        catch (ClassNotFoundException e) {
            throw new IllegalStateException("ClassNotFoundException");
        }
        catch (InstantiationException e) {
            throw new IllegalStateException("InstantiationException");
        }
        catch (IllegalAccessException e) {
            throw new IllegalStateException("IllegalAccessException");
        }
    }

    @SuppressWarnings("PMD.GuardLogStatementJavaUtil")
    private List<AuthItem> readAuthItems() throws IllegalStateException {
        File config = new File(CONFIG_FILE);
        // A missing, non-regular or unreadable file disables the filter through the final
        // exception.
        if (config.isFile() && config.canRead()) {
            try {
                // The parser rejects any DOCTYPE with a SAXException, which disables the filter,
                // and resolves neither external entities nor XInclude.
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                String feature = "http://apache.org/xml/features/disallow-doctype-decl";
                dbf.setFeature(feature, true);
                feature = "http://xml.org/sax/features/external-general-entities";
                dbf.setFeature(feature, false);
                feature = "http://xml.org/sax/features/external-parameter-entities";
                dbf.setFeature(feature, false);

                dbf.setXIncludeAware(false);
                dbf.setExpandEntityReferences(false);
                DocumentBuilder db = dbf.newDocumentBuilder();

                Document doc = db.parse(config);
                return this.getItemsByConfigDoc(doc);
            }
            catch (DOMException e) {
                throw new IllegalStateException("DOMException:" + e.getMessage());
            }
            catch (ParserConfigurationException e) {
                throw new IllegalStateException("ParserConfigurationException:" + e.getMessage());
            }
            catch (SAXException e) {
                throw new IllegalStateException("SAXException:" + e.getMessage());
            }
            catch (IOException e) {
                throw new IllegalStateException("IOException:" + e.getMessage());
            }
        }
        else {
            throw new IllegalStateException("No config file.");
        }
    }

    /**
     * Reads the first auth element anywhere in the document. Each element child is an operation
     * whose id attribute becomes the operation, and each element child of that operation gives a
     * url from its untrimmed text content. Text and comment nodes are skipped, and element names
     * below auth are not checked.
     */
    private List<AuthItem> getItemsByConfigDoc(final Document doc) {
        List<AuthItem> items = new ArrayList<AuthItem>();
        NodeList authList = doc.getElementsByTagName("auth");
        NodeList operationList = authList.item(0).getChildNodes();

        for (int i = 0; i < operationList.getLength(); i++) {
            Node operation = operationList.item(i);
            if (operation.getNodeType() == Node.ELEMENT_NODE) {
                String operationID = operation.getAttributes().getNamedItem("id").getNodeValue();
                NodeList urlList = operation.getChildNodes();
                for (int j = 0; j < urlList.getLength(); j++) {
                    Node url = urlList.item(j);
                    if (url.getNodeType() == Node.ELEMENT_NODE) {
                        AuthItem item = new AuthItem();
                        item.url = url.getTextContent();
                        item.operation = operationID;
                        items.add(item);
                    }
                }
            }
        }
        // Sorting here produces the order that filter depends on.
        Collections.sort(items);
        return items;
    }

}
