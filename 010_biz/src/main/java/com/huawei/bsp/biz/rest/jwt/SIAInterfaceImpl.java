/*
 * Obtains service tokens by posting the application's JWT to the SIA or IAM token endpoint. It
 * keeps each token in a shared cache for one hour, keyed by service config, and writes it into
 * outgoing request headers. A request URL picks a ServiceConfig, then the cache is consulted, and
 * on a miss the server is called; each server fetch also overwrites the cache entry. Failures
 * never throw out of these methods: they log and yield an empty string (or null from an unparsable
 * token field).
 */
package com.huawei.bsp.biz.rest.jwt;

import com.fasterxml.jackson.databind.JsonNode;
import com.huawei.bsp.biz.rest.RestfulProxy;
import com.huawei.bsp.deploy.util.SystemUtil;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.util.clientsdk.JsonUtil;
import com.huawei.bsp.roa.util.restclient.RestfulParametes;
import com.huawei.bsp.roa.util.restclient.RestfulResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * get Token
 *
 */
public final class SIAInterfaceImpl {
    private static final Logger LOGGER = LoggerFactory.getLogger(SIAInterfaceImpl.class);

    /**
     * cache tokens.
     */
    private static final Map<ServiceConfig, CachedToken> CACHED_TOKEN = new ConcurrentHashMap<>();

    private static final String IAMTOKEN_PATH = "/rest/sia/v1/tokens/jwt/iam";

    private static final String SIATOKEN_PATH = "/rest/sia/v1/tokens/jwt/sia";

    private static final String IAM_TOKEN = "x-auth-token";

    private static final String SIA_TOKEN = "x-access-token";

    /**
     * 1000 * 60 * 60 = 3,600,000 ms, one hour.
     */
    private static final long DEFAULT_TOKEN_TIME_OUT = 1000 * 60 * 60;

    private static final String SIA_TYPE = "sia";

    private static final String IAM_TYPE = "iam";

    private SIAInterfaceImpl() {
    }

    /**
     * set token to header.
     * @param url              url
     * @param params           params
     * @param useCache         useCache
     */
    public static void setTokenToHeaders(String url, RestfulParametes params, boolean useCache) {
        // Boolean.parseBoolean is true only for "true", ignoring case; an absent or other value
        // disables header injection entirely.
        boolean enableServiceIdentity = Boolean.parseBoolean(SystemUtil.getenv("enableServiceIdentity"));
        if (params == null || !enableServiceIdentity) {
            return;
        }
        ServiceConfig config = getServiceConfigByUrl(url);
        String cachedTokenStr = getCachedToken(config);
        String token;
        // With useCache false the server is always called, which also refreshes the cache. A
        // failed fetch still yields "" and that is written as the header.
        if (useCache && StringUtils.isNotBlank(cachedTokenStr)) {
            token = cachedTokenStr;
        } else {
            token = getTokenFromServer(config);
        }
        // header name depends on the token type
        if (SIA_TYPE.equalsIgnoreCase(config.getType())) {
            params.putHttpContextHeader(SIA_TOKEN, token);
        } else if (IAM_TYPE.equalsIgnoreCase(config.getType())) {
            params.putHttpContextHeader(IAM_TOKEN, token);
        }
    }

    /**
     * Unlike setTokenToHeaders, ignores the enableServiceIdentity flag and returns a cached token
     * whenever one is non-blank and unexpired.
     */
    public static String getToken(String url) {
        ServiceConfig config = getServiceConfigByUrl(url);
        String cachedTokenStr = getCachedToken(config);
        // check cache
        if (StringUtils.isNotBlank(cachedTokenStr)) {
            return cachedTokenStr;
        }
        return getTokenFromServer(config);
    }

    /**
     * An unrecognized type returns "" without calling the server or touching the cache.
     */
    private static String getTokenFromServer(ServiceConfig config) {
        String token;
        if (SIA_TYPE.equalsIgnoreCase(config.getType())) {
            token = getSIAToken(config);
        } else if (IAM_TYPE.equalsIgnoreCase(config.getType())) {
            token = getIAMToken(config);
        } else {
            token = "";
        }
        return token;
    }

    private static ServiceConfig getServiceConfigByUrl(String url) {
        ServiceConfig config;
        // For example, "/rest/plat/priv/v1/roles" maps to PrivilegeService and "/rest/xyz" to
        // UniSessionService; both get type "sia". A null url throws NullPointerException here.
        if (url.startsWith("/rest/plat/priv/v1")) {
            config = new ServiceConfig(SIA_TYPE, "PrivilegeService");
        } else {
            config = new ServiceConfig(SIA_TYPE, "UniSessionService");
        }
        return config;
    }

    private static String getIAMToken(ServiceConfig config) {
        String cmstoken = getIAMToken(config.getService(), null);
        CachedToken cachedIamToken = new CachedToken(cmstoken, DEFAULT_TOKEN_TIME_OUT);
        // Even an empty result is cached, but getCachedToken returns it as "" and callers treat a
        // blank value as a miss, so the next call fetches again.
        CACHED_TOKEN.put(config, cachedIamToken);
        return cmstoken;
    }

    /**
     * Sends the JSON body {jwt, domain, role} with a JSON content type. It returns "" for a null
     * response, any status other than 200, or a send failure, and otherwise returns the parsed
     * "token" field.
     */
    public static String getIAMToken(String service, String roles) {
        RestfulParametes restParametes = new RestfulParametes();
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("Content-Type", "application/json");
        restParametes.setHeaderMap(paramMap);
        restParametes.setRawData(buildJWTParam(JWTHelper.getInstance().getJwt(), service, roles));
        RestfulResponse rsp;
        try {
            rsp = RestfulProxy.getRestful().post(IAMTOKEN_PATH, restParametes, null);
            if (rsp == null) {
                return "";
            } else if (rsp.getStatus() != 200) {
                LOGGER.error("get IAM Token error: http post error, errorCode: {}", rsp.getStatus());
                return "";
            }
        } catch (ServiceException e) {
            LOGGER.error("get IAM Token error: send post request throw an exception.", e);
            return "";
        }
        return getTokenFromResponse(rsp.getResponseContent());
    }

    /**
     * Returns null when config is null, nothing is cached, or the entry is more than an hour old.
     */
    private static String getCachedToken(ServiceConfig config) {
        if (config != null) {
            CachedToken token = CACHED_TOKEN.get(config);
            if (token != null && !token.isTokenTimeout()) {
                return token.getToken();
            }
        }
        return null;
    }

    private static String getTokenFromResponse(String responseContent) {
        JsonNode node;
        String token = null;
        try {
            node = JsonUtil.getMapper().readTree(responseContent);
            if (null != node) {
                // A response without a "token" field gives null rather than "".
                token = node.get("token") == null ? null : node.get("token").textValue();
            }
        } catch (IOException e) {
            LOGGER.error("parse token failed.", e);
            return "";
        }
        return token;
    }

    /**
     * Public entry that both fetches and caches, overwriting any existing entry for this config.
     */
    public static String getSIAToken(ServiceConfig config) {
        String cmstoken = getSIAToken(config.getService());
        CachedToken cachedSiaToken = new CachedToken(cmstoken, DEFAULT_TOKEN_TIME_OUT);
        CACHED_TOKEN.put(config, cachedSiaToken);
        return cmstoken;
    }

    /**
     * Same flow as getIAMToken(String, String), but posts to the SIA path with a null role.
     */
    public static String getSIAToken(String service) {
        RestfulParametes restParametes = new RestfulParametes();
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("Content-Type", "application/json");
        restParametes.setHeaderMap(paramMap);
        restParametes.setRawData(buildJWTParam(JWTHelper.getInstance().getJwt(), service, null));
        RestfulResponse rsp;
        try {
            rsp = RestfulProxy.getRestful().post(SIATOKEN_PATH, restParametes, null);
            if (rsp == null) {
                return "";
            } else if (rsp.getStatus() != 200) {
                LOGGER.error("get SIA Token error: http post error, errorCode: {}", rsp.getStatus());
                return "";
            }
        } catch (ServiceException e) {
            LOGGER.error("get SIA Token error: send post request throw an exception.", e);
            return "";
        }
        return getTokenFromResponse(rsp.getResponseContent());
    }

    private static String buildJWTParam(String jwt, String domain, String role) {
        // A missing JWT (for example, a file that failed to load) gives an empty body, yet callers
        // still send the request with it.
        if (StringUtils.isBlank(jwt) || StringUtils.isBlank(domain)) {
            LOGGER.error("jwt or domain is blank");
            return "";
        }
        Map<String, String> param = new HashMap<>();
        param.put("jwt", jwt);
        param.put("domain", domain);
        param.put("role", role);
        try {
            return JsonUtil.marshal(param);
        } catch (IOException e) {
            LOGGER.error("marshal JWTParam error");
            return "";
        }
    }

}
