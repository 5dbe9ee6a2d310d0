/*
 * Authenticates each HTTP request before it goes down the servlet chain, using three token filters
 * (SIA, IAM, OM) that it creates, initializes and destroys together. When a token type comes from
 * the environment or the authTokenType init parameter, only that one filter runs. Otherwise the
 * request's method and path are looked up in the shared auth configuration trie, and the leaf's
 * boolean expression, intersected with the token headers present, picks the filter. The
 * organization ID and a FilterContext live in thread-locals for the request and are cleared in
 * finally. Failures end with the configured error handler or a bare status code.
 */
package com.huawei.cloudsop.common.tokenhelper.filter;

import com.huawei.bsp.biz.trail.AuditLog;
import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.cloudsop.common.tokenhelper.auth.inf.IErrorHandler;
import com.huawei.cloudsop.common.tokenhelper.exception.AuthServiceException;
import com.huawei.cloudsop.common.tokenhelper.expression.ast.BooleanExpression;
import com.huawei.cloudsop.common.tokenhelper.expression.ast.ExpressionType;
import com.huawei.cloudsop.common.tokenhelper.expression.ast.terminal.NoAuth;
import com.huawei.cloudsop.common.tokenhelper.model.AuthConfigTrieLeaf;
import com.huawei.cloudsop.common.tokenhelper.model.AuthConfigurations;
import com.huawei.cloudsop.common.tokenhelper.token.CommonTokenManager;
import com.huawei.cloudsop.common.tokenhelper.token.OMToken;
import com.huawei.cloudsop.common.tokenhelper.util.URIPathUtil;
import com.huawei.cloudsop.common.tokenhelper.util.env.SysEnvironment;
import com.huawei.cloudsop.common.tokenhelper.util.http.RequestUtil;
import com.huawei.cloudsop.common.tokenhelper.util.log.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * SOP统一鉴权filter
 */
public final class AuthFilter implements Filter {
	/**
	 * log
	 */
	private static final OssLog LOGGER = OssLogFactory.getLogger(AuthFilter.class);

	/**
	 * 当前线程正在鉴权的请求上下文
	 */
	private static final ThreadLocal<FilterContext> CURRENT_CONTEXT = new ThreadLocal<>();
	/**
	 * 默认权限配置文件目录
	 */
	private static final String DEFAULT_AUTH_JSON_PATH = SysEnvironment.getAuthConfigPath() + File.separator + "auth";
	/**
	 * 默认iam权限约束json文件路径
	 */
	private static final String DEFAULT_POLICY_JSON_PATH = SysEnvironment.getAuthConfigPath() + File.separator + "auth"
			+ File.separator + "policy.json";

	/**
	 * 默认iam权限信息json文件路径
	 */
	private static final String DEFAULT_RIGHT_JSON_PATH = SysEnvironment.getAuthConfigPath() + File.separator + "auth"
			+ File.separator + "right.json";

	/**
	 * sia token
	 */
	private static final String SIA_TOKEN_HEADER_NAME = "x-access-token";

	/**
	 * iam token
	 */
	private static final String IAM_TOKEN_HEADER_NAME = "x-auth-token";

	/**
	 * om token
	 */
	private static final String OM_TOKEN_HEADER_NAME = "x-user-token";

	/**
	 * 自定义错误处理器
	 */
	private IErrorHandler errorHandler;

	/**
	 * OM token filter reading its rules from the auth folder under the auth config path; it is
	 * picked for x-user-token.
	 */
	private AbstractAuthFilter omFilter = new OMSFilter(DEFAULT_AUTH_JSON_PATH);

	/**
	 * SIA token filter, built in the constructor from the same auth folder as omFilter.
	 */
	private AbstractAuthFilter siaFilter;

	/**
	 * IAM token filter using right.json and policy.json from the auth folder rather than
	 * IAMFilter's own iam_auth defaults.
	 */
	private AbstractAuthFilter iamFilter = new IAMFilter(DEFAULT_RIGHT_JSON_PATH, DEFAULT_POLICY_JSON_PATH);

	/**
	 * 校验token类型 可选，有值时只校验单一类型的Token</br>
	 * 默认为null，代表支持多Token类型校验. 可支持类型 SIA / IAM /OM类型， 可通过<tt>x-access-token</tt> /
	 * <tt>x-auth-token</tt> / <tt>x-user-token</tt>头传递
	 */
	private String authTokenType;

	/**
	 * 默认读取鉴权配置目录下auth中的json鉴权文件配置鉴权点
	 */
	public AuthFilter() {
		siaFilter = new SIAFilter(DEFAULT_AUTH_JSON_PATH);
	}

	/**
	 * The organization ID is set before any token check, so code running inside the chain can read
	 * it through ContextUtil.getOrgId.
	 */
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		// Every later step and the rest of the chain receive this mutable wrapper, not the
		// container's original request.
		HttpServletRequest httpRequest = RequestUtil.getMutableHttpServletRequest((HttpServletRequest) request);
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		try {
			setOrganizationId(httpRequest);
			// The environment value wins over the init parameter, so a deployment can force
			// single-type checking without changing the filter configuration.
			String tokenType = StringUtils.isEmpty(SysEnvironment.getAuthTokenType()) ? authTokenType
					: SysEnvironment.getAuthTokenType();
			// 有值时只校验单一token类型
			if (StringUtils.isNotEmpty(tokenType)) {
				customAuthToken(httpRequest, response, chain, tokenType.trim());
				return;
			}

			uniAuthToken(new FilterContext(httpRequest, httpResponse, chain));
		} catch (ServiceException e) {
			LOGGER.error("catch serviceException.", e);
			// The HTTP status is taken from the exception itself, and errorHandler is not
			// consulted.
			doErrorHander(httpResponse, e);
		} catch (AuthServiceException e) {
			LOGGER.error("auth failed.", e);
			doErrorHander(httpRequest, httpResponse);
		} finally {
			// Servlet threads are reused, so both thread-locals must be cleared here or the next
			// request on this thread would see this request's org ID or context.
			ContextUtil.removeOrgId();
			CURRENT_CONTEXT.remove();
		}
	}

	/**
	 * An explicit x-org-id header takes priority over the OM token. With neither present nothing
	 * is set, and ContextUtil falls back to the default organization.
	 */
	private void setOrganizationId(HttpServletRequest httpRequest) throws AuthServiceException {
		String orgInfo = httpRequest.getHeader(ContextUtil.X_ORG_ID);
		if (StringUtils.isNotEmpty(orgInfo)) {
			ContextUtil.setOrgId(orgInfo);
			return;
		}

		if (StringUtils.isNotEmpty(httpRequest.getHeader(OM_TOKEN_HEADER_NAME))) {
			OMToken token = CommonTokenManager.getInstanse().parserOMToken(httpRequest);
			if (token != null) {
				String organzationId = token.getOrgId();
				ContextUtil.setOrgId(organzationId);
			}
		}
	}

	/**
	 * tokenType is matched, ignoring case, against the header names and not against labels such as
	 * IAM. For example "X-Auth-Token" selects iamFilter, while "IAM" falls through to bad_param
	 * and then to the 403 path in doFilter.
	 */
	private void customAuthToken(ServletRequest request, ServletResponse response, FilterChain chain, String tokenType)
			throws IOException, ServletException, AuthServiceException {
		if (IAM_TOKEN_HEADER_NAME.equalsIgnoreCase(tokenType)) {
			iamFilter.doFilter(request, response, chain);
		} else if (OM_TOKEN_HEADER_NAME.equalsIgnoreCase(tokenType)) {
			omFilter.doFilter(request, response, chain);
		} else if (SIA_TOKEN_HEADER_NAME.equalsIgnoreCase(tokenType)) {
			siaFilter.doFilter(request, response, chain);
		} else {
			LOGGER.warn("no support token type : {}, pleace check request.", LogUtil.normalize(tokenType));
			throw new AuthServiceException("authentication.bad_param");
		}
	}

	private void uniAuthToken(FilterContext filterContext)
			throws IOException, ServletException, ServiceException, AuthServiceException {
		// The trie key is the lower-cased HTTP method followed by the normalized request path. A
		// GET request, for example, is looked up under a key starting with "get".
		final String method = filterContext.getRequest().getMethod();
		final String uri = filterContext.getRequest().getMethod().toLowerCase(Locale.ENGLISH)
				+ URIPathUtil.normalizeUrl(filterContext.getRequest().getRequestURI());
		if (StringUtils.isEmpty(uri) || StringUtils.isEmpty(method)) {
			LOGGER.error("Auth failed >> parameter(uri or method) is empty");
			throw new AuthServiceException("authentication.bad_param");
		}

		// A request whose key matches no configured leaf, or a leaf without an expression, is
		// denied rather than let through.
		AuthConfigTrieLeaf leafNode = AuthConfigurations.getInstance().getAuthConfigTrie().searchLeafNode(uri);
		if (leafNode == null) {
			LOGGER.error("uniAuthToken failed , no matched requestUrl : " + LogUtil.normalize(uri));
			throw new AuthServiceException("authentication.permission_denied");
		}

		BooleanExpression booleanExpression = leafNode.getBooleanExpression();

		if (booleanExpression == null) {
			LOGGER.error("uniAuthToken failed , no matched requestUrl : " + LogUtil.normalize(uri));
			throw new AuthServiceException("authentication.permission_denied");
		}

		LOGGER.info("auth url is : {}", LogUtil.normalize(uri));

		// The callback is set on the leaf's expression, which every request for that URL shares.
		// It reads the context from the thread-local when it runs instead of capturing
		// filterContext, so it uses the request of the thread that evaluates it.
		if (leafNode.getResolver() != null) {
			CURRENT_CONTEXT.set(filterContext);
			booleanExpression.setCallback(() -> {
				FilterContext currentContext = CURRENT_CONTEXT.get();
				// Swapping the caching wrapper into the context means the request later passed
				// down the chain is this wrapper, not the one resolveProject was given.
				HttpServletRequest request = RequestUtil.getCachingHttpServletRequest(currentContext.getRequest());
				currentContext.setRequest(request);
				return leafNode.getResolver().resolveProject(request, leafNode.getRight().getUriPattern());
			});

		}

		authTokenByExpression(filterContext, leafNode.getBooleanExpression(), leafNode.getRight().getOperationKey());
	}

	/**
	 * Picks one token filter by treating ExpressionType values as bit flags. The token headers
	 * present are ORed together and then ANDed with the types the expression allows. Suppose an
	 * expression allows IAM and OM and only x-user-token is sent: only OM survives and omFilter is
	 * used. If both headers are sent, two flags survive and the multi-token branch fails the
	 * parse.
	 */
	private void authTokenByExpression(FilterContext filterContext, BooleanExpression booleanExpression,
			String operationKey)
			throws IOException, ServletException, AuthServiceException {
		boolean isParseTokenSuccess = true;
		AbstractAuthFilter filter = null;
		String authToken = null;
		int expressionType = booleanExpression.expressionType();
		String siaTokenStr = "";
		String omTokenStr = filterContext.getRequest().getHeader(OM_TOKEN_HEADER_NAME);
		String iamTokenStr = filterContext.getRequest().getHeader(IAM_TOKEN_HEADER_NAME);
		int iamType = StringUtils.isNotEmpty(iamTokenStr) ? ExpressionType.IAM.getType() : ExpressionType.NONE.getType();
		int omType = StringUtils.isNotEmpty(omTokenStr) ? ExpressionType.OM.getType() : ExpressionType.NONE.getType();
		int siaType = StringUtils.isNotEmpty(siaTokenStr) ? ExpressionType.SIA.getType()
				: ExpressionType.NONE.getType();
		int requestType = iamType | omType | siaType;

		int uniTokenType = expressionType & requestType;
		if (ExpressionType.IAM.getType() == uniTokenType) {
			filter = iamFilter;
			authToken = iamTokenStr;
		} else if (ExpressionType.OM.getType() == uniTokenType) {
			filter = omFilter;
			authToken = omTokenStr;
		} else if (ExpressionType.SIA.getType() == uniTokenType) {
			filter = siaFilter;
			authToken = siaTokenStr;
		} else if (ExpressionType.NONE.getType() == uniTokenType) {
			// With no matching token, SIA is still chosen when the expression allows exactly SIA.
			if (ExpressionType.SIA.getType() == expressionType) {
				filter = siaFilter;
				authToken = siaTokenStr;
			} else {
				isParseTokenSuccess = false;
			}
		} else {
			LOGGER.error("request has muti token, auth failed.");
			isParseTokenSuccess = false;
		}
		authTokenByFilter(filterContext, booleanExpression, isParseTokenSuccess, filter, authToken, operationKey);
	}

	/**
	 * A NoAuth expression always passes the request on, whatever the parse result. If a token was
	 * picked, it is first handed to the filter's setAuthorizedHeaders. A non-empty authToken is
	 * only ever set together with filter, so filter is not null there.
	 */
	private void authTokenByFilter(FilterContext filterContext, BooleanExpression booleanExpression,
			boolean isParseTokenSuccess, AbstractAuthFilter filter, String authToken,
			String operationKey) throws IOException, ServletException, AuthServiceException {
		if (booleanExpression instanceof NoAuth) {
			if (StringUtils.isNotEmpty(authToken)) {
				filter.setAuthorizedHeaders(filterContext.getRequest(), authToken);
			}
			filterContext.getChain().doFilter(filterContext.getRequest(), filterContext.getResponse());
			return;
		}

		if (!isParseTokenSuccess) {
			LOGGER.error("request has no token, auth failed.");
			throw new AuthServiceException("authentication.bad_param");
		}

		// A request the filter declines to check goes on without any token validation.
		if (!filter.isCheckRequest(filterContext.getRequest(), filterContext.getResponse())) {
			filterContext.getChain().doFilter(filterContext.getRequest(), filterContext.getResponse());
			return;
		}

		// When access is refused the chain is not called, and this method writes no response of
		// its own.
		if (filter.isAuthTokenAccess(filterContext.getRequest(), filterContext.getResponse(),
				authToken, booleanExpression, operationKey)) {
			filterContext.getChain().doFilter(filterContext.getRequest(), filterContext.getResponse());
		}
	}

	/**
	 * 鉴权失败处理器
	 * 
	 * @param request
	 * @param response
	 */
	private void doErrorHander(final HttpServletRequest request, final HttpServletResponse response) {
		// Without a configured handler only the status and encoding are set, so the 403 response
		// has no body.
		if (errorHandler != null) {
			errorHandler.doHandle(request, response);
		} else {
			LOGGER.error("authFilter is {}, operation is {}, requestURI is {}", HttpServletResponse.SC_FORBIDDEN,
					request.getMethod(), request.getRequestURI());
			writeResponse(response, HttpServletResponse.SC_FORBIDDEN);
		}
	}

	/**
	 * 直接向响应中进行写处理
	 * 
	 * @param response
	 * @param serviceException
	 */
	private void doErrorHander(final HttpServletResponse response, final ServiceException serviceException) {
		writeResponse(response, serviceException.getHttpCode());
	}

	private void writeResponse(final HttpServletResponse httpResponse, int httpCode) {
		httpResponse.setStatus(httpCode);
		httpResponse.setCharacterEncoding("UTF-8");
	}

	/**
	 * initErrorHandler must run before the setErrorHandler calls below, or the sub-filters would
	 * receive null.
	 */
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		initAuthTokenType(filterConfig);
		initErrorHandler(filterConfig);

		siaFilter.init(filterConfig);
		siaFilter.setErrorHandler(errorHandler);

		omFilter.init(filterConfig);
		omFilter.setErrorHandler(errorHandler);

		iamFilter.init(filterConfig);
		iamFilter.setErrorHandler(errorHandler);

		String appName = DefaultEnvUtil.getAppName();
		// The audit log is named after the application, or "AuthFilter" when no app name is
		// available.
		String auditName = StringUtils.isEmpty(appName) ? "AuthFilter" : appName;
		AuditLog.init(auditName);
	}

	@Override
	public void destroy() {
		siaFilter.destroy();
		omFilter.destroy();
		iamFilter.destroy();
	}

	private void initAuthTokenType(FilterConfig filterConfig) {
		authTokenType = filterConfig.getInitParameter("authTokenType");
	}

	/**
	 * The class is loaded through IErrorHandler's class loader and needs an accessible no-argument
	 * constructor. If it is missing, does not implement IErrorHandler, or cannot be instantiated,
	 * only a warning is logged and errorHandler stays null.
	 */
	private void initErrorHandler(FilterConfig filterConfig) {
		String clazzName = filterConfig.getInitParameter("errorHandler");
		if (StringUtils.isEmpty(clazzName)) {
			LOGGER.warn("Filter has no ErrorHandler.");
			return;
		}

		try {
			ClassLoader classLoader = IErrorHandler.class.getClassLoader();
			Class<?> clazz = classLoader != null ? classLoader.loadClass(clazzName) : null;
			if (clazz != null && IErrorHandler.class.isAssignableFrom(clazz)) {
				this.errorHandler = (IErrorHandler) clazz.newInstance();
			} else {
				LOGGER.warn("handler is no implement IErrorHandler.");
			}
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
			LOGGER.warn("filter is config failed.");
		}
	}

	/**
	 * Holds the per-request objects for the expression callback. Only request is mutable, because
	 * the callback replaces it with the caching wrapper.
	 */
	private static final class FilterContext {
		private HttpServletRequest request;

		private final HttpServletResponse response;

		private final FilterChain chain;

		private FilterContext(HttpServletRequest request, HttpServletResponse response, FilterChain chain) {
			this.request = request;
			this.response = response;
			this.chain = chain;
		}

		public HttpServletRequest getRequest() {
			return request;
		}

		public void setRequest(HttpServletRequest request) {
			this.request = request;
		}

		public HttpServletResponse getResponse() {
			return response;
		}

		public FilterChain getChain() {
			return chain;
		}
	}

}
