/*
 * Deprecated string codes for JSON formatting, token expiry and service identity errors.
 */
package com.huawei.cloudsop.tokenhelper.constant;

@Deprecated
public interface ErrorCodeConst {
    String  JSON_FORMAT_FAILED     = "json_format_failed";
    String  TOKEN_EXPIRED          = "token_expired";
    String  SERVICE_IDENTITY_FALIED= "service_identity_falied";
}
