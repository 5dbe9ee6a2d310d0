/*
 * Builds a typed token from one request header. It reads the header, decodes it with
 * CMSTokenParser into plain JSON text, wraps it in the matching token class, and rejects it unless
 * its expiry lies in the future. The three getters share this sequence and differ only in header
 * name, decoder and token class. A missing or empty header yields null with a warning rather than
 * an exception, so callers must check for null.
 */
package com.huawei.cloudsop.tokenhelper.token;

import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.cloudsop.tokenhelper.util.DateUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * token manager for 3 types tokens.
 */
@Deprecated
public final class TokenManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(TokenManager.class);
    /**
     * request header which store iam token.
     */
    private static final String IAM_TOKEN = "x-auth-token";

    /**
     * request header which store sia token.
     */
    private static final String SIA_TOKEN = "x-access-token";

    /**
     * request header which store oia token.
     */
    private static final String OIA_TOKEN = "x-user-token";

    private TokenManager() {
    }

    /**
     * get iam token information
     *
     * @param request to parse
     * @return iam
     * @throws ServiceException if error
     */
    public static IAMToken getIAMToken(HttpServletRequest request) throws ServiceException {
        String tokenstr = request.getHeader(IAM_TOKEN);
        if (tokenstr == null || tokenstr.isEmpty()) {
            LOGGER.warn("request has no token.");
            return null;
        } else {
            // Expiry is checked after construction, so a token that parses but has expired raises
            // an exception instead of being returned.
            IAMToken token = new IAMToken(CMSTokenParser.IAMToken2Plain(tokenstr));
            checkTokenExpired(token.getExpiresAt());
            return token;
        }
    }

    /**
     * sia token
     *
     * @param request to parse
     * @return sia
     * @throws ServiceException if error
     */
    public static SIAToken getSIAToken(HttpServletRequest request) throws ServiceException {
        String tokenstr = request.getHeader(SIA_TOKEN);
        if (tokenstr == null || tokenstr.isEmpty()) {
            LOGGER.warn("request has no token.");
            return null;
        } else {
            SIAToken token = new SIAToken(CMSTokenParser.SIAToken2Plain(tokenstr));
            checkTokenExpired(token.getExpiresAt());
            return token;
        }
    }

    public static OIAToken getOIAToken(HttpServletRequest request) throws ServiceException {
        String tokenstr = request.getHeader(OIA_TOKEN);
        if (tokenstr == null || tokenstr.isEmpty()) {
            LOGGER.warn("request has no token.");
            return null;
        } else {
            OIAToken token = new OIAToken(CMSTokenParser.OIAToken2Plain(tokenstr));
            checkTokenExpired(token.getExpiresAt());
            return token;
        }
    }

    /**
     * DateUtil.checkExpired returns true only when the time parses and lies after now. This method
     * therefore throws a 403 "token_expired" for null, "--" or all-digit values, strings shorter
     * than 19 characters, unparseable text and past times. For example, the "" that a token
     * without expires_at produces is rejected.
     */
    private static void checkTokenExpired(String expiresTime) throws ServiceException {
        if (!DateUtil.checkExpired(expiresTime)) {
            throw new ServiceException("token_expired", HttpServletResponse.SC_FORBIDDEN);
        }
    }
}
