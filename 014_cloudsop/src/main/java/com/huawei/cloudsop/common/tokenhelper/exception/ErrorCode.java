/*
 * Holds string constants used as error identifiers for authentication failures: denied permission,
 * expired token, missing role access, bad parameters, failed token decryption, missing or faulty
 * certificates, failed JSON formatting and a missing token.
 */
package com.huawei.cloudsop.common.tokenhelper.exception;

/**
 * Each value is a dotted key whose first segment groups it; all but the JSON formatting key sit
 * under "authentication".
 */
public class ErrorCode {
    /** 权限不足 */
    public static final String AUTHENTICATION_PERMISSION_DENIED = "authentication.permission_denied";
    /** token过期 */
    public static final String AUTHENTICATION_EXPIRES_AT_TIME_OUT = "authentication.expires_at_time_out";
    /** 无角色权限 */
    public static final String AUTHENTICATION_ROLES_NOT_ACCESS = "authentication.roles_not_access";
    /** 参数错误 */
    public static final String AUTHENTICATION_BAD_PARAM = "authentication.bad_param";
    /** token解密失败 */
    public static final String AUTHENTICATION_TOKEN_DECRYP_FAILED = "authentication.token_decryp_failed";
    /** 证书不存在 */
    public static final String AUTHENTICATION_CERT_NOT_EXISTS = "authentication.cert_not_exists";
    /** 证书文件错误 */
    public static final String AUTHENTICATION_CERT_FILE_ERROR = "authentication.cert_file_error";
    /** 转换为json格式失败 */
    public static final String ERROR_JSON_FORMAT_FAILED = "error.json_format_failed";
    /** token不存在 */
    public static final String ERROR_TOKEN_NOT_EXISTS = "authentication.token_not_exist";
}
