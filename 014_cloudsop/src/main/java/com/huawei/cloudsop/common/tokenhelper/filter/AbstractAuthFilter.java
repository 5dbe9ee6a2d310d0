/*
 * Servlet filter that authenticates each HTTP request through an IAuthManager using the token in a
 * configurable header. On success it puts the resulting tenant, user, domain and project values
 * into request headers before passing the request on. doFilter wraps the request, and
 * isAuthorizedAccess makes sure a certificate file exists, runs the check and, on an
 * AuthServiceException with id "authentication.cert_file_error", reloads new certificate files and
 * retries once. Failures go to an installed IErrorHandler, or else are logged, audited and
 * answered with 403. isAuthTokenAccess and setAuthorizedHeaders apply the same check-and-retry
 * pattern to a token supplied by the caller.
 */
package com.huawei.cloudsop.common.tokenhelper.filter;

import com.huawei.bsp.biz.trail.AuditItem;
import com.huawei.bsp.biz.trail.AuditItemEx;
import com.huawei.bsp.biz.trail.AuditLog;
import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.cloudsop.common.tokenhelper.auth.inf.IAuthManager;
import com.huawei.cloudsop.common.tokenhelper.auth.inf.IErrorHandler;
import com.huawei.cloudsop.common.tokenhelper.certificate.CertificateManegerImpl;
import com.huawei.cloudsop.common.tokenhelper.certificate.ICertificateManager;
import com.huawei.cloudsop.common.tokenhelper.certificate.workers.CertFileCleaner;
import com.huawei.cloudsop.common.tokenhelper.certificate.workers.CertFileDownloader;
import com.huawei.cloudsop.common.tokenhelper.exception.AuthServiceException;
import com.huawei.cloudsop.common.tokenhelper.expression.ast.BooleanExpression;
import com.huawei.cloudsop.common.tokenhelper.model.CustomizedAuthEntity;
import com.huawei.cloudsop.common.tokenhelper.util.http.CachingHttpServletRequest;
import com.huawei.cloudsop.common.tokenhelper.util.http.MutableHttpServletRequest;
import com.huawei.cloudsop.common.tokenhelper.util.http.RequestUtil;
import com.huawei.cloudsop.common.tokenhelper.util.log.I18nUtilMgr;
import com.huawei.cloudsop.common.tokenhelper.util.log.LogUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 鉴权过滤器父类，定义了如何处理鉴权请求以及添加审计
 */
public class AbstractAuthFilter implements Filter {
    /**
     * 证书文件名称
     */
    public static final String DEFAULT_SIGN_CERT_NAME = "signCert.pem"; //$NON-NLS-1$

    public static final String DEFAULT_CA_CERT_NAME = "caCert.pem"; //$NON-NLS-1$

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractAuthFilter.class);

    /** 定义与Filter相关的常量* */

    /** 租户编号* */
    private static final String X_TENANT_ID = "X-Tenant-Id"; //$NON-NLS-1$

    /** 用户编号* */
    private static final String X_USER_ID = "X-User-Id"; //$NON-NLS-1$

    /** 用户名称 */
    private static final String X_USER_NAME = "X-User-Name"; //$NON-NLS-1$

    /** 租户名称 */
    private static final String X_DOMAIN_NAME = "X-Domain-Name"; //$NON-NLS-1$

    /** 项目编号* */
    private static final String X_PROJECT_ID = "X-Project-Id"; //$NON-NLS-1$

    /** 错误处理* */
    protected IErrorHandler errorHandler;

    /**
     * Protected so a subclass can read the token from another header. It is read again on retry,
     * so a change applies to both attempts.
     */
    protected String tokenHeaderName = "X-Auth-Token"; //$NON-NLS-1$

    /**
     * Set only by the constructors. Its certificate holder also feeds the certificate manager and
     * the cleanup in init.
     */
    private IAuthManager authManager;

    /**
     * Checked, and reloaded if needed, before each token check in this class.
     */
    private ICertificateManager certManager;

    /**
     * authManager must be non-null, since its certificate holder is read here. The certificate
     * manager is built without an explicit downloader.
     */
    public AbstractAuthFilter(final IAuthManager authManager) {
        this.authManager = authManager;
        this.certManager = new CertificateManegerImpl(authManager.getCertFileHolder());
    }

    /**
     * 使用指定的证书文件下载器构造过滤器
     * 
     * @param authManager
     * @param certFileDownloader
     */
    public AbstractAuthFilter(final IAuthManager authManager, CertFileDownloader certFileDownloader) {
        // Same as the other constructor, except that the given downloader is handed to the
        // certificate manager.
        this.authManager = authManager;
        this.certManager = new CertificateManegerImpl(authManager.getCertFileHolder(), certFileDownloader);
    }

    /**
     * Nothing is held by this class that needs releasing.
     */
    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        // For a non-HTTP request the method returns without calling the chain, so the request goes
        // no further and this filter sets no status.
        if (!(request instanceof HttpServletRequest) || !(response instanceof HttpServletResponse)) {
            return;
        }
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        // Exempt requests continue as the original, unwrapped request.
        if (!this.isCheckRequest(httpRequest, httpResponse)) {
            chain.doFilter(httpRequest, response);
            return;
        }

        // The caching wrapper is built on the mutable one and is what both the check and the chain
        // receive, so the identity headers put during the check travel with the request
        // downstream.
        MutableHttpServletRequest mutableRequest = RequestUtil.getMutableHttpServletRequest(httpRequest);

        CachingHttpServletRequest cacheRequest = RequestUtil
                .getCachingHttpServletRequest(mutableRequest);

        // When the check fails the chain is skipped; the failure path has already set the status
        // or passed the failure to the error handler.
        if (this.isAuthorizedAccess(cacheRequest, httpResponse)) {
            chain.doFilter(cacheRequest, response);
        }
        return;
    }

    /**
     * 
     * <p>
     * 描述：设置错误处理类对象
     * 
     * @param errorHandler 错误处理类实例
     *            
     *            
     */
    protected void setErrorHandler(IErrorHandler errorHandler) {
        // Once set, AuthServiceException failures go only to this handler, with no default log
        // line, audit record or 403. ServiceException failures ignore it.
        this.errorHandler = errorHandler;
    }

    /**
     * *
     * <p>
     * 描述：判断请求是否需要进行鉴权校验
     * 
     * @param httpResponse
     * @param httpRequest
     * @return
     *            
     *            
     */
    protected boolean isCheckRequest(HttpServletRequest httpRequest,
            HttpServletResponse httpResponse) {
        // The default returns true, so every HTTP request is checked; a subclass can override this
        // to let chosen requests through unchecked.
        return true;
    }

    /**
     * * 获取AuthManager
     * 
     * @return authManager
     *            
     *            
     */
    protected IAuthManager getAuthManager() {
        return this.authManager;
    }

    protected ICertificateManager getCertManager() {
        return this.certManager;
    }

    /**
     * 
     * <p>
     * 描述：错误处理处理器
     * 
     * @param request request
     * @param response response
     * @param authEntity authEntity
     *            
     *            
     */
    private void doErrorHander(HttpServletRequest request, HttpServletResponse response,
            CustomizedAuthEntity authEntity) {
        // In isAuthTokenAccess the entity already carries "operation", so the audit record gets
        // the HTTP method. In the header-based check the entity starts empty.
        if (errorHandler != null) {
            errorHandler.doHandle(request, response);
        } else {
            LOGGER.error("AuthFilter isAuthorizedAccess failed"); //$NON-NLS-1$
            addAuditFailedLog(request, authEntity);
            writeResponse(request, response, HttpServletResponse.SC_FORBIDDEN);

        }
    }

    /**
     * <p>
     * 描述:ServiceException的错误处理
     * </p>
     * 
     * @param request request
     * @param response response
     * @param re ServiceException
     *            
     *            
     */
    private void doErrorHander(HttpServletRequest request, HttpServletResponse response,
            ServiceException re) {
        // The status comes from the exception's HTTP code; no audit record is written and the
        // error handler is not consulted.
        LOGGER.error("AuthFilter isAuthorizedAccess failed", re);
        this.writeResponse(request, response, re.getHttpCode());
    }

    /**
     * 
     * <p>
     * 描述：记录鉴权失败审计日志
     * 
     * @param httpRequest httpRequest
     * @param authEntity authEntity
     *            
     *            
     */
    public void addAuditFailedLog(HttpServletRequest httpRequest,
            CustomizedAuthEntity authEntity) {
        // Audit fields come from the entity's map keys userId, userName, tenantId (stored as
        // domainId), domainName and operation. The client IP from LogUtil is also passed to
        // logXForwardedFor, and the URI is normalized before it becomes the target.
        AuditItem item = new AuditItem();
        item.userId = authEntity.getCustomerHeaderMap().get("userId"); //$NON-NLS-1$
        item.userName = authEntity.getCustomerHeaderMap().get("userName"); //$NON-NLS-1$
        item.domainId = authEntity.getCustomerHeaderMap().get("tenantId"); //$NON-NLS-1$
        item.domainName = authEntity.getCustomerHeaderMap().get("domainName"); //$NON-NLS-1$
        item.terminal = LogUtil.getRealClientIP(httpRequest);
        LogUtil.logXForwardedFor(item.terminal);
        String uri = httpRequest.getRequestURI();
        uri = LogUtil.normalize2Space(uri);
        item.targetObj = uri;
        item.eventType = I18nUtilMgr.getI18n().getResource("tokenhelper.audit.type"); //$NON-NLS-1$
        item.level = AuditItem.LogSeverity.WARNING;
        item.result = AuditItem.AuditResult.FAILURE;
        item.operation = authEntity.getCustomerHeaderMap().get("operation"); //$NON-NLS-1$
        AuditItemEx itemEx = new AuditItemEx(item);
        itemEx.src = "AuthFilter";
        AuditLog.record(itemEx);
    }

    /**
     * 
     * <p>
     * 描述：判断是否有权限访问
     * 
     * @param mutableRequest mutableRequest
     * @param httpResponse httpResponse
     *            
     *            
     */
    private boolean isAuthorizedAccess(MutableHttpServletRequest mutableRequest,
            HttpServletResponse httpResponse) {

        // 判断证书文件是否不存在
        if (!this.getCertManager().isCertFileExists()) {
            // 重新加载证书文件
            this.getCertManager().reloadCertFile();
        }

        // isAuthorizedAccess returns true only when the check, or its single retry, passes. False
        // means the response has already been handled, so doFilter does not continue the chain.
        // The token is null when the header is absent and is passed on as is.
        String token = mutableRequest.getHeader(tokenHeaderName);
        CustomizedAuthEntity authEntity = new CustomizedAuthEntity();
        try {
            this.getAuthManager().isLegalAccess(mutableRequest, token, authEntity);
            this.setCustomerHeader(mutableRequest, authEntity);
            return true;
        } catch (AuthServiceException exception) {
            // Only this exception id triggers a reload and retry; any other AuthServiceException
            // goes straight to the failure path.
            if ("authentication.cert_file_error".equals(exception.getExceptionId())) {
                // 证书文件错误时重新加载证书文件，再次进行验证
                this.getCertManager().reloadNewCertFile(this.getAuthManager());
                // The retry performs its own full check and its own failure handling, so this
                // branch never reaches the failure call below.
                return this.retryAuthorizationCheck(mutableRequest, httpResponse);
            }
            
            LOGGER.error("AuthFilter >> isAuthorizedAccess >> AuthServiceException failed");
            this.doErrorHander(mutableRequest, httpResponse, authEntity);
        } catch (ServiceException re) {
            LOGGER.error("AuthFilter >> isAuthorizedAccess >> ServiceException failed");
            this.doErrorHander(mutableRequest, httpResponse, re);
        }
        return false;
    }

    /**
     * Checks a caller-supplied token against a parsed boolean expression instead of the request
     * header. The HTTP method and operationkey are first stored under "operation" and
     * "logOperation", and a failure audit reads "operation". Returns true only on success.
     */
    public boolean isAuthTokenAccess(HttpServletRequest httpRequest,
            HttpServletResponse httpResponse, String authToken,
            BooleanExpression booleanExpression, String operationkey) {

        // 判断证书文件是否不存在
        if (!this.getCertManager().isCertFileExists()) {
            // 重新加载证书文件
            this.getCertManager().reloadCertFile();
        }
        MutableHttpServletRequest mutableRequest = RequestUtil
                .getMutableHttpServletRequest(httpRequest);
        CustomizedAuthEntity authEntity = new CustomizedAuthEntity();
        authEntity.setCustomerHeaderMap("operation", mutableRequest.getMethod()); //$NON-NLS-1$
        authEntity.setCustomerHeaderMap("logOperation", operationkey);//$NON-NLS-1$
        try {
            this.getAuthManager().isTokenAccess(authToken, booleanExpression, authEntity);
            this.setCustomerHeader(mutableRequest, authEntity);
            return true;
        } catch (AuthServiceException exception) {
            if ("authentication.cert_file_error".equals(exception.getExceptionId())) {
                this.getCertManager().reloadNewCertFile(this.getAuthManager());
                // Unlike the header-based retry, this one reuses the same entity, keeping the
                // operation keys and anything the first attempt put there.
                return this.retryTokenAccessCheck(mutableRequest, httpResponse, authToken, booleanExpression,
                        authEntity);
            }
            
            LOGGER.error("AuthFilter >> isAuthorizedAccess >> AuthServiceException failed");
            this.doErrorHander(mutableRequest, httpResponse, authEntity);
        } catch (ServiceException re) {
            LOGGER.error("AuthFilter >> isAuthorizedAccess >> ServiceException failed");
            this.doErrorHander(mutableRequest, httpResponse, re);
        }
        return false;
    }

    /**
     * Second and last attempt after the reload; a failure here is not retried.
     */
    private boolean retryTokenAccessCheck(MutableHttpServletRequest mutableRequest,
            HttpServletResponse httpResponse, String authToken, BooleanExpression booleanExpression,
            CustomizedAuthEntity authEntity) {
        // 加载新的证书文件后，重新校验指定token的访问权限
        try {
            this.getAuthManager().isTokenAccess(authToken, booleanExpression, authEntity);
            this.setCustomerHeader(mutableRequest, authEntity);
            return true;
        } catch (AuthServiceException e) {
            LOGGER.error("AuthFilter >> retryTokenAccessCheck >> AuthServiceException failed");
            this.doErrorHander(mutableRequest, httpResponse, authEntity);
        } catch (ServiceException re) {
            LOGGER.error("AuthFilter >> retryTokenAccessCheck >> ServiceException failed");
            this.doErrorHander(mutableRequest, httpResponse, re);
        }
        return false;
    }

    /**
     * Re-reads the header and uses a fresh entity, so values from the failed first attempt cannot
     * reach the headers or the audit record.
     */
    private boolean retryAuthorizationCheck(MutableHttpServletRequest mutableRequest,
            HttpServletResponse httpResponse) {
        // 加载新的证书文件后，重新判断访问权限
        String token = mutableRequest.getHeader(tokenHeaderName);
        CustomizedAuthEntity retryAuthEntity = new CustomizedAuthEntity();
        try {
            this.getAuthManager().isLegalAccess(mutableRequest, token, retryAuthEntity);
            this.setCustomerHeader(mutableRequest, retryAuthEntity);
            return true;
        } catch (AuthServiceException e) {
            
            LOGGER.error("AuthFilter >> retryDoAuthCheck >> AuthServiceException failed");
            this.doErrorHander(mutableRequest, httpResponse, retryAuthEntity);
        } catch (ServiceException re) {
            LOGGER.error("AuthFilter >> retryDoAuthCheck >> ServiceException failed");
            this.doErrorHander(mutableRequest, httpResponse, re);
        }
        return false;
    }

    /**
     * <p>
     * 描述:错误信息写入response
     * </p>
     * 
     * @param httpRequest httpRequest
     * @param httpResponse httpResponse
     * @param httpCode httpCode
     *            
     *            
     */
    protected void writeResponse(HttpServletRequest httpRequest, HttpServletResponse httpResponse,
            int httpCode) {
        // Only the status and encoding are set and no body is written; the method is protected, so
        // a subclass can override it to write one.
        httpResponse.setStatus(httpCode);
        httpResponse.setCharacterEncoding("UTF-8"); //$NON-NLS-1$
        return;
    }

    /**
     * *
     * <p>
     * 描述：把校验通过后的用户信息写入请求头
     * 
     * @param httpRequestWrapper httprequest
     * @param authEntity eantity
     *            
     *            
     */
    protected void setCustomerHeader(MutableHttpServletRequest httpRequestWrapper,
            CustomizedAuthEntity authEntity) { // 把校验通过后请求头的值放入到MutableHttpServletRequest对象
        // Copies five entity values into headers: tenantId to X-Tenant-Id, userId to X-User-Id,
        // userName to X-User-Name, domainName to X-Domain-Name and projectId to X-Project-Id.
        httpRequestWrapper.putHeader(X_TENANT_ID, authEntity.getCustomerHeaderMap().get("tenantId")); //$NON-NLS-1$
        httpRequestWrapper.putHeader(X_USER_ID, authEntity.getCustomerHeaderMap().get("userId")); //$NON-NLS-1$
        httpRequestWrapper.putHeader(X_USER_NAME, authEntity.getCustomerHeaderMap().get("userName")); //$NON-NLS-1$
        httpRequestWrapper.putHeader(X_DOMAIN_NAME,
                authEntity.getCustomerHeaderMap().get("domainName")); //$NON-NLS-1$
        httpRequestWrapper.putHeader(X_PROJECT_ID, authEntity.getCustomerHeaderMap().get("projectId")); //$NON-NLS-1$

    }

    /**
     * 初始化方法，进行AuditLog.init
     * 
     * @param filterConfig filterConfig
     * @throws ServletException
     * 
     */
    public void init(FilterConfig filterConfig) throws ServletException {
        // Audit logging is initialized under the deployment's app name, which falls back to
        // "AuthFilter" when empty. cleanUnmanageableCertFiles is then run over a copy of the
        // holder's contents.
        String appName = DefaultEnvUtil.getAppName();
        if (StringUtils.isEmpty(appName)) {
            appName = "AuthFilter";
        }
        AuditLog.init(appName);
        CertFileCleaner certFileCleaner = new CertFileCleaner();
        certFileCleaner.cleanUnmanageableCertFiles(this.getAuthManager().getCertFileHolder().
                getCertFileHolderCopy());
    }

    /**
     * 根据token校验结果设置请求的鉴权头
     * 
     * @param request request
     * @param authToken authToken
     */
    public void setAuthorizedHeaders(HttpServletRequest request, String authToken) {
        // Fills the identity headers from a given token without deciding access: nothing is
        // returned and no response is written. A failure is only logged and the headers are left
        // unset by this call. A certificate error gets one reload and one more attempt with the
        // same entity.
        MutableHttpServletRequest mutableRequest = RequestUtil
                .getMutableHttpServletRequest(request);
        if (!this.getCertManager().isCertFileExists()) {
            this.getCertManager().reloadCertFile();
        }
        CustomizedAuthEntity authEntity = new CustomizedAuthEntity();
        authEntity.setCustomerHeaderMap("operation", mutableRequest.getMethod()); //$NON-NLS-1$
        try {
            this.getAuthManager().setAuthorizedHeaders(authToken, authEntity);
            this.setCustomerHeader(mutableRequest, authEntity);
        } catch (AuthServiceException exception) {
            LOGGER.error("AuthiFlter >> getLoginInfo >> AuthServiceException failed", exception);
            if ("authentication.cert_file_error".equals(exception.getExceptionId())) {
                this.getCertManager().reloadNewCertFile(this.getAuthManager());
                try {
                    this.getAuthManager().setAuthorizedHeaders(authToken, authEntity);
                    this.setCustomerHeader(mutableRequest, authEntity);
                } catch (AuthServiceException ex) {
                    LOGGER.error("AuthiFlter >> getLoginInfo >> AuthServiceException failed again",
                            ex);
                }
            }
        }
    }

}
