/*
 * Refuses requests marked as coming from ER, via the x-reqfrom header, when the caller holds none
 * of the operation IDs mapped to the URL, replying 403. init must run first: it loads
 * URL-to-operation mappings from url.auth.xml, sorts them and enables the filter; if loading
 * fails, every request passes through. For each checked request, filter picks the most specific
 * configured URL prefix, collects its operation IDs and asks authByPolicy for a result.
 */
package com.huawei.cloudsop.common.tokenhelper.filter.urlauthfilter;

import com.huawei.bsp.biz.util.HttpUtil;
import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.remoteservice.exception.ServiceException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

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

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class URLAuthFilter implements Filter {
	private static final String CONFIG_FILE = DefaultEnvUtil.getAppRoot() + "/etc/framework/url.auth.xml";

	private static final OssLog LOGGER = OssLogFactory.getLogger(URLAuthFilter.class);
	/**
	 * Stays false until init loads the config; while it is false, auth and authItems stay null and
	 * doFilter never touches them.
	 */
	private boolean enabled = false;
	private Authentication auth = null;
	private List<AuthItem> authItems = null;

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
			throws IOException, ServletException {
		if (!enabled || !(req instanceof HttpServletRequest) || !(res instanceof HttpServletResponse)) {
			chain.doFilter(req, res);
			return;
		}

		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;
		
		try {
			boolean authorrized = this.filter(request, response, chain);
			if (!authorrized) {
				StringBuilder sb = new StringBuilder();
				sb.append("Access unauthorized url : ");
				sb.append(request.getRequestURI());
				sb.append("; User name : ").append(request.getHeader("x-user-name"));
				sb.append("; Remote address : ").append(request.getHeader("x-real-client-addr"));
				LOGGER.error(sb.toString());
				response.sendError(HttpServletResponse.SC_FORBIDDEN, "URL access error : no right.");
				return;
			}
		} catch (ServiceException e) {
			LOGGER.error("auth service not available.");
			// Replies with the HTTP code carried by the exception, which for a non-200 auth reply
			// is that reply's status.
			response.sendError(e.getHttpCode(), "URL access error : auth service not available.");
			return;
		}
		chain.doFilter(req, res);
	}

	private boolean filter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws IOException, ServletException, ServiceException {
		String flag = request.getHeader("x-reqfrom");
		// Requests whose x-reqfrom is not er, compared ignoring case, are not checked at all.
		if (!"er".equalsIgnoreCase(flag)) {
			//不是ER请求
			return true;
		}

		// For example, context /app, servlet /svc and path info /items/1 give /app/svc/items/1.
		String path = request.getContextPath() + request.getServletPath();
		String pathinfo = request.getPathInfo();
		if (null != pathinfo) {
			path = path + pathinfo;
		}
		String lastURL = null;
		List<String> operationIDs = new ArrayList<String>();
		// authItems is sorted by URL in descending order, so a longer URL comes before any shorter
		// URL that is its prefix, and items sharing a URL sit together. The first match is
		// therefore the most specific one, and the loop stops at the next matching URL that
		// differs. With /app/svc mapped to op1 and op2 and /app mapped to op3, a request for
		// /app/svc/x collects op1 and op2 only.
		for (AuthItem item : this.authItems) {
			// 是以这个路径开始
			if (!this.startWith(path, item.url)) {
				continue;
			}

			// 如果一样，相邻的路径是在同一个Error下的
			if (lastURL == null) {
				lastURL = item.url;
				operationIDs.add(item.operation);
			} else {
				// 一旦不一样，表明已经把能匹配的路径找完了，就不用再找了
				if (lastURL.equals(item.url)) {
					operationIDs.add(item.operation);
				} else {
					break;
				}
			}
		}

		final int userId = HttpUtil.getUserId(request);
		String orgId = request.getHeader("x-org-id");

		// One granted operation is enough; a matched URL with no granted operation is refused,
		// while a path matching no configured URL is allowed.
		if (lastURL != null) {
			boolean[] results = this.auth.authByPolicy(userId, operationIDs.toArray(new String[0]), orgId);
			for (boolean result : results) {
				if (result) {
					return true;
				}
			}
			return false;
		}

		return true;
	}

	private boolean startWith(String url, String prefix) {
		// Matches only at a path-segment boundary: prefix /app/svc accepts /app/svc and /app/svc/x
		// but not /app/svcx.
		if (url.startsWith(prefix)) {
			String ends = url.substring(prefix.length());
			return ends.isEmpty() || ends.startsWith("/");
		}
		return false;
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		try {
			this.authItems = this.readAuthItems();
			this.auth = new AuthenticationAdapter();
			// Set last, so enabled becomes true only when reading the config succeeded.
			this.enabled = true;
		} catch (IllegalStateException e) {
			LOGGER.warn("URLAuthFilter disabled. " + e.getMessage());
			this.enabled = false;
		}
	}

	private List<AuthItem> readAuthItems() throws IllegalStateException {
		File config = new File(CONFIG_FILE);
		if (!config.isFile() || !config.canRead()) {
			throw new IllegalStateException("No config file.");
		}

		try {
			Document doc = getDocument(config);
			// Uses the first auth element. Each of its element children is an operation with an id
			// attribute, and each element child of an operation is a URL taken from its text
			// content.
			NodeList authList = doc.getElementsByTagName("auth");
			NodeList operationList = authList.item(0).getChildNodes();
			
			List<AuthItem> items = new ArrayList<>();
			for (int i = 0; i < operationList.getLength(); i++) {
				Node operation = operationList.item(i);
				if (operation.getNodeType() == Node.ELEMENT_NODE) {
					// Operation ID
					String operationID = operation.getAttributes().getNamedItem("id").getNodeValue();
					
					// URLs
					NodeList urlList = operation.getChildNodes();
					items.addAll(getAuthItems(urlList, operationID));
				}
			}
			
			// Collections.sort is stable, so items with the same URL keep their order from the
			// file.
			Collections.sort(items);
			
			return items;
		} catch (DOMException domException) {
			// Each parse failure is rethrown as IllegalStateException, which init catches to
			// disable the filter.
			throw new IllegalStateException("DOMException:" + domException.getMessage());
		} catch (ParserConfigurationException parserException) {
			throw new IllegalStateException("ParserConfigurationException:" + parserException.getMessage());
		} catch (SAXException saxException) {
			throw new IllegalStateException("SAXException:" + saxException.getMessage());
		} catch (IOException ioException) {
			throw new IllegalStateException("IOException:" + ioException.getMessage());
		}
	}

	private Document getDocument(File config) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Rejects any DOCTYPE and turns off external entities, XInclude and entity expansion, so
		// the parser resolves nothing outside the config file.
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setXIncludeAware(false);
		dbf.setExpandEntityReferences(false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		return db.parse(config);
	}

	private List<AuthItem> getAuthItems(NodeList urlList, String operationID) {
		List<AuthItem> items = new ArrayList<>();
		for (int j = 0; j < urlList.getLength(); j++) {
			Node url = urlList.item(j);
			if (url.getNodeType() == Node.ELEMENT_NODE) {
				AuthItem item = new AuthItem();
				item.url = url.getTextContent();
				item.operation = operationID;
				items.add(item);
			}
		}
		return items;
	}

	static class AuthItem implements Comparable<AuthItem> {
		String url;
		String operation;

		@Override
		public int compareTo(AuthItem authItem) {
			// Compares the other URL against this one, reversing natural order so that sorting
			// puts URLs in descending order.
			return authItem.url.compareTo(this.url);
		}

		@Override
		public boolean equals(Object other) {
			if (this == other) {
				return true;
			}
			if (other == null || getClass() != other.getClass()) {
				return false;
			}
			AuthItem authItem = (AuthItem) other;
			return Objects.equals(url, authItem.url) && Objects.equals(operation, authItem.operation);
		}

		@Override
		public int hashCode() {
			return Objects.hash(url, operation);
		}
	}
}
