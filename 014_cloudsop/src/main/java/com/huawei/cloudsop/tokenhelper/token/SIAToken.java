/*
 * Exposes a token's issuer ("iss") and audience ("aud") claims as its source and destination,
 * reading them through the base getPropObj and returning "" when a claim is absent.
 */
package com.huawei.cloudsop.tokenhelper.token;

import com.fasterxml.jackson.databind.JsonNode;
import com.huawei.bsp.remoteservice.exception.ServiceException;

/**
 * SIA Token.
 */
@Deprecated
public class SIAToken extends Token {
    protected static final String ISS_ITEM_NAME = "iss";
    protected static final String AUD_ITEM_NAME = "aud";

    public SIAToken(String plainToken) throws ServiceException {
        super(plainToken);
    }

    @Override
    public String getSource() {
        JsonNode iss = getPropObj(ISS_ITEM_NAME);
        return iss != null ? iss.textValue() : "";
    }

    @Override
    public String getDest() {
        JsonNode aud = getPropObj(AUD_ITEM_NAME);
        return aud != null ? aud.textValue() : "";
    }
}
