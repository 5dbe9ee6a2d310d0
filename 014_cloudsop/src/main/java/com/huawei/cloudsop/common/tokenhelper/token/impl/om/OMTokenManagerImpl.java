/*
 * Parses a token JSON string into a string-keyed map and returns it wrapped in an OMToken, tagging
 * the manager as OMTOKEN. The certificate holder passed to the constructor goes straight to the
 * TokenManagerImpl parent, which keeps it. getTokenMapObj does no decryption or validation of its
 * own: it only turns already-plain JSON text into a map. Any parse failure is logged and rethrown
 * as AuthServiceException with the IOException as cause.
 */
package com.huawei.cloudsop.common.tokenhelper.token.impl.om;

import com.fasterxml.jackson.core.type.TypeReference;
import com.huawei.cloudsop.common.tokenhelper.exception.AuthServiceException;
import com.huawei.cloudsop.common.tokenhelper.model.CertFileHolder;
import com.huawei.cloudsop.common.tokenhelper.token.OMToken;
import com.huawei.cloudsop.common.tokenhelper.token.TokenMapObj;
import com.huawei.cloudsop.common.tokenhelper.token.impl.TokenManagerImpl;
import com.huawei.cloudsop.common.tokenhelper.token.inf.TokenManagerType;
import com.huawei.cloudsop.common.tokenhelper.util.json.JsonUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OMTokenManagerImpl extends TokenManagerImpl {
    private static final Logger LOGGER = LoggerFactory.getLogger(OMTokenManagerImpl.class);

    /**
     * A concrete subclass keeps the generic type Map<String, Object> available at runtime, which
     * Jackson needs to pick the target type despite erasure.
     */
    private static class MapTypeReference extends TypeReference<Map<String, Object>> {
    }

    public OMTokenManagerImpl(CertFileHolder certFileHolder) {
        super(certFileHolder);
    }

    @Override
    public TokenMapObj getTokenMapObj(String tokenJsonStr) throws AuthServiceException {
        Map<String, Object> jsonObj;
        try {
            jsonObj = JsonUtil.unMarshal(tokenJsonStr, new MapTypeReference());
        } catch (IOException e) {
            LOGGER.error("OMSTokenManagerImpl >> getTokenJsonObj >> unMarshal error >>");
            throw new AuthServiceException(e);
        }
        Map<String, Object> tokenMap = new HashMap<>();
        // The parsed object is nested one level down, so {"user":"a"} becomes
        // {"token":{"user":"a"}} inside the OMToken.
        tokenMap.put("token", jsonObj);
        return new OMToken(tokenMap);
    }

    @Override
    public TokenManagerType getType() {
        return TokenManagerType.OMTOKEN;
    }
}
