package com.huawei.cloudsop.common.tokenhelper.jwt;

import com.huawei.bsp.roa.util.restclient.RestfulParametes;

/**
 * common interface for sia.
 */
public class RestUtil {
    /**
     * These header names must match the ones SIAInterfaceImpl writes, so both ways of setting a
     * token produce the same header.
     */
    private final static String IAMTOKEN = "x-auth-token";

    private final static String SIATOKEN = "x-access-token";

    private final static String OIATOKEN = "x-user-token";

    /**
     * set IAM token to header.
     *
     * @param param header input
     * @param token iam token
     */
    public static void setIAMToken(RestfulParametes param, String token) {
        param.putHttpContextHeader(IAMTOKEN, token);
    }

    /**
     * set SIA token to header.
     *
     * @param param header input
     * @param token sia token
     */
    public static void setSIAToken(RestfulParametes param, String token) {
        param.putHttpContextHeader(SIATOKEN, token);
    }

    /**
     * set OIA token to header.
     *
     * @param param header input
     * @param token oia token
     */
    public static void setOIAToken(RestfulParametes param, String token) {
        param.putHttpContextHeader(OIATOKEN, token);
    }
}
