/*
 * Obtains SIA or IAM tokens for outgoing REST calls and puts them into request headers. A request
 * url is mapped through ServiceUrlConfig to a ServiceConfig whose type, sia or iam, picks the
 * token endpoint and the header name. A token is fetched by posting the JWT from JWTHelper
 * together with the configured service name. Fetched tokens are kept for one hour in a static
 * cache keyed by ServiceConfig and shared by all callers. Request failures are logged and give an
 * empty string instead of an exception.
 */
package com.huawei.cloudsop.common.tokenhelper.jwt;

import com.fasterxml.jackson.databind.JsonNode;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.util.clientsdk.JsonUtil;
import com.huawei.bsp.roa.util.restclient.RestfulOptions;
import com.huawei.bsp.roa.util.restclient.RestfulParametes;
import com.huawei.bsp.roa.util.restclient.RestfulResponse;
import com.huawei.cloudsop.common.tokenhelper.util.env.SysEnvironment;
import com.huawei.cloudsop.common.tokenhelper.util.json.JsonHelper;
import com.huawei.cloudsop.common.tokenhelper.util.rpc.RestHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * common interface for sia.
 */
public final class SIAInterfaceImpl {
    private static final Logger LOGGER = LoggerFactory.getLogger(SIAInterfaceImpl.class);

    private static final String IAMTOKEN_PATH = "/rest/sia/v1/tokens/jwt/iam";

    private static final String SIATOKEN_PATH = "/rest/sia/v1/tokens/jwt/sia";

    private static final String ACCOUNT_PATH = "/rest/sia/v1/accounts/jwt";

    private static final String IAM_TOKEN = "x-auth-token";

    private static final String SIA_TOKEN = "x-access-token";

    /**
     * 3,600,000 ms, one hour; a CachedToken counts as expired only once strictly more than this
     * has passed since it was created.
     */
    private static final long DEFAULT_TOKEN_TIME_OUT = 60 * 60 * 1000;

    private static final String SIA_TYPE = "sia";

    private static final String IAM_TYPE = "iam";

    /**
     * Shared across threads, hence a ConcurrentHashMap. Keys are the ServiceConfig objects held by
     * ServiceUrlConfig, so lookups for the same url reach the same entry. Each fetch replaces the
     * entry, and no code here removes one.
     */
    private static Map<ServiceConfig, CachedToken> cachedToken = new ConcurrentHashMap<>();

    private SIAInterfaceImpl() {
    }

    /**
     * set SIA or IAM token to the restful parameter's headers.
     *
     * @param url            url
     * @param param          header parameters.
     * @param cached         true or false.
     * @param projectParam   parameters for the token request.
     * @param projectOptions options for the token request.
     */
    public static void setTokenToHeaders(String url, RestfulParametes param, boolean cached,
        RestfulParametes projectParam, RestfulOptions projectOptions) {

        // When the SIA auth client is disabled, the headers are left untouched.
        if (!SysEnvironment.isEnableSIAAuthClient()) {
            return;
        }

        ServiceConfig config = ServiceUrlConfig.getInstance().getUrlInfo(url);
        // A url with no configured service, or a null param, gets no header.
        if (config == null || param == null) {
            return;
        }

        // The cache is read even when cached is false, but its value is then ignored. A blank or
        // expired entry counts as a miss and forces a server fetch, which also refreshes the
        // cache.
        String cachedTokenStr = getCachedToken(config);
        String token;
        if (cached && StringUtils.isNotBlank(cachedTokenStr)) {
            token = cachedTokenStr;
        } else {
            token = getTokenFromServer(config, projectParam, projectOptions);
        }

        // A type other than sia or iam (case ignored) adds no header; getTokenFromServer has then
        // returned an empty string without any request.
        if (SIA_TYPE.equalsIgnoreCase(config.getType())) {
            param.putHttpContextHeader(SIA_TOKEN, token);
        } else if (IAM_TYPE.equalsIgnoreCase(config.getType())) {
            param.putHttpContextHeader(IAM_TOKEN, token);
        }
    }

    /**
     * set SIA or IAM token to the restful parameter's headers.
     *
     * @param url    url
     * @param param  header parameters.
     * @param cached true or false.
     */
    public static void setTokenToHeaders(String url, RestfulParametes param, boolean cached) {
        // Null project parameters make the SIA request build its own parameters and use default
        // options.
        setTokenToHeaders(url, param, cached, null, null);
    }

    /**
     * get iam or sia token.
     *
     * @param url config the url.
     * @return token.
     */
    public static String getToken(String url) {
        ServiceConfig config = ServiceUrlConfig.getInstance().getUrlInfo(url);
        String cachedTokenStr = getCachedToken(config);
        // Unlike setTokenToHeaders, this ignores the SIA enable switch and prefers a live cached
        // token. With no config it returns null; otherwise a blank or expired entry triggers a
        // server fetch.
        if (config != null && !StringUtils.isNotBlank(cachedTokenStr)) {
            return getTokenFromServer(config, null, null);
        }
        return cachedTokenStr;
    }

    private static String getTokenFromServer(ServiceConfig config, RestfulParametes projectParam,
        RestfulOptions projectOptions) {
        // Unknown types skip both branches and return empty without contacting the server.
        String token = StringUtils.EMPTY;
        if (SIA_TYPE.equalsIgnoreCase(config.getType())) {
            token = getSIAToken(config, projectParam, projectOptions);
        } else if (IAM_TYPE.equalsIgnoreCase(config.getType())) {
            token = getIAMToken(config);
        }
        return token;
    }

    /**
     * Only non-empty IAM tokens are cached, so a failed fetch is retried on the next call.
     */
    private static String getIAMToken(ServiceConfig config) {
        String cmstoken = getIAMToken(config.getService(), null);
        if (StringUtils.isNotEmpty(cmstoken)) {
            CachedToken cachedIamToken = new CachedToken(cmstoken, DEFAULT_TOKEN_TIME_OUT);
            cachedToken.put(config, cachedIamToken);
        }
        return cmstoken;
    }

    /**
     * get IAM Token from sia.
     *
     * @param service service's name
     * @param roles   roles.
     * @return iam token.
     */
    public static String getIAMToken(String service, String roles) {
        RestfulResponse rsp;
        try {
            // Roles reach the JWT body only through this public overload; the cached path passes
            // null.
            RestfulParametes restParametes = new RestfulParametes();
            restParametes.putHttpContextHeader("Content-Type", "application/json");
            restParametes
                .setRawData(buildJWTParam(JWTHelper.getInstance().getJwt(), service, roles));

            // Posted through the backed REST client with default options.
            rsp = RestHelper.backedRestFul().post(IAMTOKEN_PATH, restParametes, null);
            if (rsp == null) {
                return StringUtils.EMPTY;
            }

            if (rsp.getStatus() != 200) {
                LOGGER.error("get IAM Token error: http post error, errorCode: {}",
                    rsp.getStatus());
                return StringUtils.EMPTY;
            }
        } catch (ServiceException e) {
            LOGGER.error("get IAM Token error: send post request throw an exception.", e);
            return StringUtils.EMPTY;
        }

        // Reaching this point means status 200; the token is the "token" field of the JSON body.
        return getTokenFromResponse(rsp.getResponseContent());
    }

    /**
     * Returns null for a null config, an absent entry, or an entry older than
     * DEFAULT_TOKEN_TIME_OUT.
     */
    private static String getCachedToken(ServiceConfig config) {
        if (config != null) {
            CachedToken token = cachedToken.get(config);
            if (token != null && !token.isTokenTimeout()) {
                return token.getToken();
            }
        }
        return null;
    }

    private static String getTokenFromResponse(String responseContent) {
        String token = null;
        try {
            JsonNode resultNode = JsonHelper.parserJsonNode(responseContent);
            // A null parse result leaves token null, so this path can return null rather than
            // empty.
            if (resultNode != null) {
                token = resultNode.get("token").textValue();
            }
        } catch (ServiceException e) {
            LOGGER.error("parse token failed.", e);
            return StringUtils.EMPTY;
        }
        return token;
    }

    /**
     * get sia token.
     *
     * @param config        configuration. must contain type,service
     * @param projectParam  parameters.
     * @param projectConfig options
     * @return sia token
     */
    public static String getSIAToken(ServiceConfig config, RestfulParametes projectParam,
        RestfulOptions projectConfig) {
        // The result is stored under config with a one-hour lifetime and returned unchanged.
        String cmstoken = getSIAToken(config.getService(), projectParam, projectConfig);
        CachedToken cachedSiaToken = new CachedToken(cmstoken, DEFAULT_TOKEN_TIME_OUT);
        cachedToken.put(config, cachedSiaToken);
        return cmstoken;
    }

    /**
     * get sia token.
     *
     * @param config configuration. must contain type,service
     * @return sia token
     */
    public static String getSIAToken(ServiceConfig config) {
        return getSIAToken(config, null, null);
    }

    /**
     * get sia token.
     *
     * @param service       service name.
     * @param projectParam  parameters.
     * @param projectConfig options
     * @return sia token
     */
    public static String getSIAToken(String service, RestfulParametes projectParam,
        RestfulOptions projectConfig) {
        RestfulResponse rsp;
        try {
            // A caller-supplied projectParam is reused and changed in place: its header map is set
            // to one holding only Content-Type, and its raw data to the JWT body.
            final RestfulParametes params = projectParam == null ? new RestfulParametes() : projectParam;
            Map<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("Content-Type", "application/json");
            params.setHeaderMap(paramMap);
            params.setRawData(buildJWTParam(JWTHelper.getInstance().getJwt(), service, null));

            // projectConfig may be null, as it is in the shorter overloads.
            rsp = RestHelper.backedRestFul().post(SIATOKEN_PATH, params, projectConfig);
            if (rsp == null) {
                return StringUtils.EMPTY;
            }

            if (rsp.getStatus() != 200) {
                LOGGER.error("get SIA Token error: http post error, errorCode: {}",
                    rsp.getStatus());
                return StringUtils.EMPTY;
            }
        } catch (ServiceException e) {
            LOGGER.error("get SIA Token error: send post request throw an exception.", e);
            return StringUtils.EMPTY;
        }

        return getTokenFromResponse(rsp.getResponseContent());
    }

    /**
     * get sia token.
     *
     * @param service service name.
     * @return sia token
     */
    public static String getSIAToken(String service) {
        return getSIAToken(service, null, null);
    }

    private static String buildJWTParam(String jwt, String domain, String role) {
        // With a blank JWT or service name the body is empty, and callers still send the request
        // with it.
        if (StringUtils.isBlank(jwt) || StringUtils.isBlank(domain)) {
            LOGGER.error("jwt or domain is blank");
            return StringUtils.EMPTY;
        }

        JWTParam param = new JWTParam(jwt, domain, role);
        try {
            return JsonUtil.marshal(param);
        } catch (IOException e) {
            LOGGER.error("marshal JWTParam error");
            return StringUtils.EMPTY;
        }
    }

    /**
     * get IAM user info, e.g. domain name etc.
     *
     * @return IAM Account
     */
    public static AccountValue getIAMAccount() {
        // Failure paths return this empty AccountValue rather than null.
        AccountValue info = new AccountValue();
        RestfulResponse rsp;
        try {
            RestfulParametes restParametes = new RestfulParametes();
            // Unlike the token requests, the JWT goes as a request parameter instead of a JSON
            // body, and the plain REST client is used.
            restParametes.put("jwt", JWTHelper.getInstance().getJwt());
            rsp = RestHelper.restFul().post(ACCOUNT_PATH, restParametes);
            if (rsp == null) {
                return info;
            }
            if (rsp.getStatus() != 200) {
                LOGGER.warn("get IAM Account error: http post error, errorCode: {}",
                    rsp.getStatus());
                return info;
            }

            return JsonUtil.unMarshal(rsp.getResponseContent(), AccountValue.class);
        } catch (ServiceException e) {
            LOGGER.warn("get IAM Account error: send post request throw an exception.", e);
        } catch (IOException e) {
            LOGGER.error("unMarshal IAM Account error.", e);
        }
        return info;
    }
}
