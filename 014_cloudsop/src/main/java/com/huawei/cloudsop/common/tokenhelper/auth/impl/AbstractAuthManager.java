/*
 * Authorises a request by finding the boolean rule configured for its lowercased method plus path,
 * then checking the decoded token's expiry and roles against that rule. Each constructor
 * initialises the configuration returned by AuthConfigurations.getInstance() and builds the
 * certificate holder. The three checker fields stay null here and must be assigned by a subclass
 * before any check runs. A given token is decoded through TokenDecodeCache and its identity fields
 * are copied into the caller's CustomizedAuthEntity as headers. This copying happens before any
 * rule is applied.
 */
package com.huawei.cloudsop.common.tokenhelper.auth.impl;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.cloudsop.common.tokenhelper.auth.inf.IAccessChecker;
import com.huawei.cloudsop.common.tokenhelper.auth.inf.IAuthManager;
import com.huawei.cloudsop.common.tokenhelper.auth.inf.ITokenChecker;
import com.huawei.cloudsop.common.tokenhelper.exception.AuthServiceException;
import com.huawei.cloudsop.common.tokenhelper.expression.ast.BooleanExpression;
import com.huawei.cloudsop.common.tokenhelper.expression.ast.terminal.NoAuth;
import com.huawei.cloudsop.common.tokenhelper.model.AbstracAuthConfigurations;
import com.huawei.cloudsop.common.tokenhelper.model.AuthConfigTrieLeaf;
import com.huawei.cloudsop.common.tokenhelper.model.AuthConfigurations;
import com.huawei.cloudsop.common.tokenhelper.model.CertFileHolder;
import com.huawei.cloudsop.common.tokenhelper.model.CustomizedAuthEntity;
import com.huawei.cloudsop.common.tokenhelper.token.TokenDecodeCache;
import com.huawei.cloudsop.common.tokenhelper.token.TokenMapObj;
import com.huawei.cloudsop.common.tokenhelper.token.inf.ITokenManager;
import com.huawei.cloudsop.common.tokenhelper.util.URIPathUtil;
import com.huawei.cloudsop.common.tokenhelper.util.log.LogUtil;
import com.huawei.cloudsop.common.tokenhelper.util.validate.ValidateUtil;

import java.io.BufferedReader;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * Base auth manager: checks tokens and access rights against the configured rules
 */

public abstract class AbstractAuthManager implements IAuthManager {

    private static final OssLog LOGGER = OssLogFactory.getLogger(AbstractAuthManager.class);

    /**
     * Built by every constructor and replaced by reSetCertPath; a subclass can hand it to its
     * token manager, since it is set before the subclass constructor body runs.
     */
    protected CertFileHolder certFileHolder = null;

    // token checker
    protected ITokenChecker tokenChecker = null;

    // access authentication checker
    protected IAccessChecker acessChecker = null;

    // token manager
    protected ITokenManager tokenManager = null;

    /**
     * Initialization
     * 
     * @param privilegeFilePath privilegeFilePath
     * @param matchFilePath matchFilePath
     * @param signCertPath signCertPath
     * @param caCertPath caCertPath
     */
    public AbstractAuthManager(String privilegeFilePath, String matchFilePath, String signCertPath, String caCertPath){
        // Configuration is initialised first; tokenChecker, acessChecker and tokenManager remain
        // null until a subclass constructor assigns them.
        AuthConfigurations.getInstance().init(privilegeFilePath, matchFilePath);
        certFileHolder = new CertFileHolder(signCertPath, caCertPath);
    }

    /**
     * Initialization
     * 
     * @param privilegeCfgReader privilegeCfgReader
     * @param matchCfgReader matchCfgReader
     * @param signCertPath signCertPath
     * @param caCertPath caCertPath
     */
    public AbstractAuthManager(BufferedReader privilegeCfgReader, BufferedReader matchCfgReader, String signCertPath,
            String caCertPath){
        AuthConfigurations.getInstance().init(privilegeCfgReader, matchCfgReader);
        certFileHolder = new CertFileHolder(signCertPath, caCertPath);
    }

    /**
     * @param authPath authPath
     * @param signCertPath signCertPath
     * @param caCertPath caCertPath
     */
    public AbstractAuthManager(String authPath, String signCertPath, String caCertPath){
        AuthConfigurations.getInstance().init(authPath);
        certFileHolder = new CertFileHolder(signCertPath, caCertPath);
    }

    /**
     * Only emptiness is checked, so a null or empty uri or method fails here with
     * authentication.bad_param, before any token decoding.
     */
    private void beforeCheck(String uri, String method) throws AuthServiceException {
        if (StringUtils.isEmpty(uri) || StringUtils.isEmpty(method)) {
            LOGGER.error("AuthManagerImpl >> isLegalAccess failed >> parameter(uri or method) is empty");
            throw new AuthServiceException("authentication.bad_param");
        }
    }

    /**
     * Order is: validate arguments, decode the optional token into headers, look up the rule, skip
     * checks for NoAuth, then check expiry and then roles; any failure surfaces as an exception
     * rather than a return value.
     */
    @Override
    public void isLegalAccess(String token, String uri, String method, CustomizedAuthEntity authEntity)
            throws AuthServiceException, ServiceException {
        ValidateUtil.assertNotNull(authEntity, "authEntity");
        // parameter checker
        beforeCheck(uri, method);

        // look up the configured expression for the request
        String requestUrlStr = method.toLowerCase(Locale.ENGLISH) + uri;
        // Stays null when no token is given; for rules other than NoAuth that null reaches
        // tokenChecker.checkToken, whose implementation asserts it is not null.
        TokenMapObj tokenMap = null;
        if (StringUtils.isNotEmpty(token)) {
            // load decryptedToken
            tokenMap = TokenDecodeCache.getInstance(tokenManager).loadDecryptedToken(token);
            setCustomerAuthEntity(authEntity, tokenMap);
        }

        // The lookup key has no separator between method and path, e.g. method "GET" and uri
        // "/v1/users" give "get/v1/users"; the uri is used as passed, unlike the request-based
        // overload which normalises it.
        BooleanExpression booleanExpression =
                getAbstracAuthConfigurations().getAuthConfigTrie().searchAuthExpression(requestUrlStr);
        if (booleanExpression == null) {
            LOGGER.error("AuthManagerImpl >> isLegalAccess failed >> no matched requestUrl : "
                    + LogUtil.normalize(requestUrlStr));
            throw new AuthServiceException("authentication.bad_param");
        }

        // uri configured without authentication
        if (booleanExpression instanceof NoAuth) {
            // Returning here skips both checkers, so a NoAuth path passes without a token, though
            // a token that was supplied has already been decoded and copied into authEntity.
            LOGGER.info("AbstractAuthManager >> isLegalAccess do not auth this uri {}", LogUtil.normalize(uri));
            return;
        }

        // token checker
        tokenChecker.checkToken(tokenMap);

        // access authentication checker
        acessChecker.checkAccess(tokenMap, booleanExpression);
    }

    /**
     * Servlet variant of the check: it normalises the request URI and can attach a project
     * resolver to the rule, but does not call beforeCheck.
     */
    @Override
    public void isLegalAccess(HttpServletRequest request, String token, CustomizedAuthEntity customizedAuthEntity)
            throws AuthServiceException, ServiceException {

        // set operation
        String method = request.getMethod();
        // Set before any lookup, so the operation header is present on the entity even when the
        // request is later rejected.
        customizedAuthEntity.setCustomerHeaderMap("operation", method);

        // look up the configured expression for the request
        String normalizedUri = method.toLowerCase(Locale.ENGLISH) + URIPathUtil.normalizeUrl(request.getRequestURI());

        TokenMapObj tokenMap = null;
        if (StringUtils.isNotEmpty(token)) {
            // load decryptedToken
            tokenMap = TokenDecodeCache.getInstance(tokenManager).loadDecryptedToken(token);
            setCustomerAuthEntity(customizedAuthEntity, tokenMap);
        }

        // The leaf is searched instead of the bare expression because its resolver and uri pattern
        // are needed for the callback below.
        AuthConfigTrieLeaf leafNode =
                getAbstracAuthConfigurations().getAuthConfigTrie().searchLeafNode(normalizedUri);
        if (leafNode == null || leafNode.getBooleanExpression() == null) {
            LOGGER.error("AuthManagerImpl >> isLegalAccess failed >> no matched requestUrl : {}", LogUtil.normalize(normalizedUri));
            throw new AuthServiceException("authentication.bad_param");
        }

        BooleanExpression booleanExpression = leafNode.getBooleanExpression();

        // uri configured without authentication
        if (booleanExpression instanceof NoAuth) {
            LOGGER.info("AbstractAuthManager >> isLegalAccess do not auth this uri {}", LogUtil.normalize(normalizedUri));
            return;
        }

        // set call back
        if (leafNode.getResolver() != null) {
            // The lambda defers project resolution until the expression invokes it, and captures
            // this request and the leaf's uri pattern.
            booleanExpression.setCallback(
                    () -> leafNode.getResolver().resolveProject(request, leafNode.getRight().getUriPattern()));
        }

        // token checker
        tokenChecker.checkToken(tokenMap);

        // access authentication
        acessChecker.checkAccess(tokenMap, leafNode.getBooleanExpression());
    }

    /**
     * Skips the path lookup: the caller supplies the rule, and the token is decoded without an
     * emptiness check, so it is effectively required here.
     */
    @Override
    public void isTokenAccess(String token, BooleanExpression booleanExpression, CustomizedAuthEntity authEntity)
            throws AuthServiceException, ServiceException {
        ValidateUtil.assertNotNull(authEntity, "authEntity");
        TokenMapObj tokenMap = TokenDecodeCache.getInstance(tokenManager).loadDecryptedToken(token);

        setCustomerAuthEntity(authEntity, tokenMap);
        // token checker
        tokenChecker.checkToken(tokenMap);

        // access authentication checker
        acessChecker.checkAccess(tokenMap, booleanExpression);
    }

    /**
     * Only decodes the token and fills headers; no expiry or role check runs.
     */
    @Override
    public void setAuthorizedHeaders(String token, CustomizedAuthEntity authEntity) throws AuthServiceException {
        ValidateUtil.assertNotNull(authEntity, "authEntity");
        TokenMapObj tokenMap = TokenDecodeCache.getInstance(tokenManager).loadDecryptedToken(token);

        // set custom header
        setCustomerAuthEntity(authEntity, tokenMap);
    }

    /**
     * Supplies the configuration whose trie both isLegalAccess overloads search.
     */
    protected abstract AbstracAuthConfigurations getAbstracAuthConfigurations();

    /**
     * Headers are written one by one, so if a later required field is null the entity keeps the
     * headers already set before the assertion fails.
     */
    protected void setCustomerAuthEntity(CustomizedAuthEntity authEntity, TokenMapObj tokenMap)
            throws AuthServiceException {
        String tenantID = tokenMap.getTenantID();
        ValidateUtil.assertNotNull(tenantID, "tenantId");
        authEntity.setCustomerHeaderMap("tenantId", tenantID);

        String userID = tokenMap.getUserID();
        ValidateUtil.assertNotNull(userID, "userId");
        authEntity.setCustomerHeaderMap("userId", userID);

        String userName = tokenMap.getUserName();
        ValidateUtil.assertNotNull(userName, "userName");
        authEntity.setCustomerHeaderMap("userName", userName);

        String domainName = tokenMap.getDomainName();
        ValidateUtil.assertNotNull(domainName, "domainName");
        authEntity.setCustomerHeaderMap("domainName", domainName);

        // projectId is the one optional field: it is skipped when null or empty instead of
        // failing.
        String projectId = tokenMap.getProjectId();
        if (StringUtils.isNotEmpty(projectId)) {
            authEntity.setCustomerHeaderMap("projectId", projectId);
        }

    }

    /**
     * Relies on tokenManager already being assigned by the subclass, since the new holder is
     * pushed to it straight away.
     */
    @Override
    public void reSetCertPath(String signCertPath, String caCertPath) {
        this.certFileHolder = new CertFileHolder(signCertPath, caCertPath);
        tokenManager.resetCertHolder(certFileHolder);
    }

    @Override
    public CertFileHolder getCertFileHolder() {
        return certFileHolder;
    }
}
