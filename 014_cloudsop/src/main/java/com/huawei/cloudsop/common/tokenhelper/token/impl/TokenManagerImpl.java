/*
 * Decodes a signed token into JSON using certificate files and exposes the result as raw text or
 * as a parsed token object, reporting its type as IAM. Both public decode methods reject empty
 * input, turn the token into PEM-style CMS text, pass it to a LinuxOpenSSLTokenDecrypter with the
 * current CertFileHolder, and treat an empty result as a certificate error. resetCertHolder swaps
 * the certificates used by later calls.
 */
package com.huawei.cloudsop.common.tokenhelper.token.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.huawei.cloudsop.common.tokenhelper.exception.AuthServiceException;
import com.huawei.cloudsop.common.tokenhelper.model.CertFileHolder;
import com.huawei.cloudsop.common.tokenhelper.token.IAMToken;
import com.huawei.cloudsop.common.tokenhelper.token.LinuxOpenSSLTokenDecrypter;
import com.huawei.cloudsop.common.tokenhelper.token.TokenMapObj;
import com.huawei.cloudsop.common.tokenhelper.token.inf.ITokenManager;
import com.huawei.cloudsop.common.tokenhelper.token.inf.TokenManagerType;
import com.huawei.cloudsop.common.tokenhelper.util.json.JsonUtil;
import com.huawei.cloudsop.common.tokenhelper.util.validate.ValidateUtil;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * class TokenManagerImpl
 *
 */
public class TokenManagerImpl implements ITokenManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(TokenManagerImpl.class);

    /**
     * Concrete subclass so Jackson keeps the Map<String, Object> type argument at runtime; a fresh
     * instance is made for each parse.
     */
    private static class MapTypeReference extends TypeReference<Map<String, Object>> {
    }

    /**
     * Read at each decode, so a resetCertHolder call affects only decodes that start after it.
     */
    protected CertFileHolder certFileHolder;

    public TokenManagerImpl(CertFileHolder certFileHolder) {
        this.certFileHolder = certFileHolder;
    }

    @Override
    public TokenMapObj getTokenJsonObj(String tokenStr) throws AuthServiceException {
        ValidateUtil.assertNotEmpty(tokenStr, "tokenStr");
        String tokenJsonStr = decodeTokenByCert(tokenStr);
        // Any decrypter failure arrives here as an empty string, so it is always reported as this
        // certificate error rather than by its own cause.
        if (StringUtils.isEmpty(tokenJsonStr)) {
            LOGGER.error("sign cert or ca cert has problem check signCertFilePath and caCertFilePath");
            throw new AuthServiceException("authentication.cert_file_error", "authentication.cert_file_error");
        }
        return getTokenMapObj(tokenJsonStr);
    }

    protected TokenMapObj getTokenMapObj(String tokenJsonStr) throws AuthServiceException {
        try {
            // A JSON parse failure is rethrown as an AuthServiceException wrapping the
            // IOException.
            Map<String, Object> jsonObj = JsonUtil.unMarshal(tokenJsonStr, new MapTypeReference());
            // The parsed map is wrapped in an IAMToken and returned as a TokenMapObj.
            return new IAMToken(jsonObj);
        } catch (IOException e) {
            LOGGER.error("TokenManagerImpl >> getTokenJsonObj >> unMarshal error >>");
            throw new AuthServiceException(e);
        }
    }

    private String decodeTokenByCert(String pkiToken) {
        try {
            // A new decrypter is built for every call, with a null constructor argument.
            return new LinuxOpenSSLTokenDecrypter(null).decryptToken(token2cms(pkiToken), certFileHolder);
        } catch (AuthServiceException e) {
            LOGGER.error("TokenManagerImpl >> decodeTokenByCert >> error", e);
            // The failure is logged and swallowed; callers see an empty string.
            return "";
        }
    }

    private String token2cms(String token) {
        // Every '-' in the token becomes '/' before wrapping.
        String copyToken = token.replace('-', '/');
        StringBuilder formattedToken = new StringBuilder();
        String lineSeparator = System.getProperty("line.separator");
        formattedToken.append("-----BEGIN CMS-----").append(lineSeparator);
        int lineLength = 64;
        // Splits the text into 64-character lines between the BEGIN and END markers, each followed
        // by the platform line separator; a 130-character token gives lines of 64, 64 and 2.
        for (int index = 0; index < copyToken.length(); index += lineLength) {
            // Strict less-than: a chunk ending exactly at the end of the text takes the substring
            // branch, which yields the same characters.
            if ((index + lineLength) < copyToken.length()) {
                formattedToken.append(copyToken, index, index + lineLength);
            } else {
                formattedToken.append(copyToken.substring(index));
            }
            formattedToken.append(lineSeparator);
        }
        formattedToken.append("-----END CMS-----").append(lineSeparator);
        return formattedToken.toString();
    }

    @Override
    public void resetCertHolder(CertFileHolder newCertFileHolder) {
        this.certFileHolder = newCertFileHolder;
    }

    @Override
    public TokenManagerType getType() {
        // Makes TokenDecodeCache.getInstance bind this manager to its IAM cache instance.
        return TokenManagerType.IAMTOKEN;
    }

    @Override
    public String getTokenJsonStr(String tokenStr) throws AuthServiceException {
        ValidateUtil.assertNotEmpty(tokenStr, "tokenStr");
        String tokenJsonStr = decodeTokenByCert(tokenStr);
        if (StringUtils.isEmpty(tokenJsonStr)) {
            LOGGER.error("sign cert or ca cert has problem check signCertFilePath and caCertFilePath");
            throw new AuthServiceException("authentication.cert_file_error", "authentication.cert_file_error");
        }
        // Returns the decrypted JSON text unparsed, where getTokenJsonObj parses it.
        return tokenJsonStr;
    }
}
