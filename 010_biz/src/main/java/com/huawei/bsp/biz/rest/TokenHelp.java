/*
 * Static helpers that attach a service token header to outgoing REST parameters; the private
 * constructor prevents instances.
 */
package com.huawei.bsp.biz.rest;

import com.huawei.bsp.roa.util.restclient.RestfulParametes;

/**
 * Token Utility类。
 */
public final class TokenHelp {

    private TokenHelp() {

    }

    /**
     * 创建服务令牌。
     *
     * @return 创建的令牌。
     */
    public static String createServiceToken() {
        return "token";
    }

    /**
     * 为调用其他RESTful接口添加HTTP Header值。
     *
     * @param parameters Restful参数。
     */
    public static void setTokenInfo(RestfulParametes parameters) {
        // Puts the fixed string from createServiceToken into the x-service-token header of the
        // given parameters.
        parameters.putHttpContextHeader("x-service-token", createServiceToken());
    }

    /**
     * 清除Token。
     */
    public static void clearToken() {

    }
}
