/*
 * An immutable token request holding a JWT, a domain and a role. All three are fixed at
 * construction and exposed only through getters.
 */
package com.huawei.cloudsop.common.tokenhelper.jwt;

/**
 * 向SIA申请令牌的请求体：{"jwt", "domain", "role"}
 */
public class JWTParam {
    private final String jwt;

    private final String domain;

    private final String role;

    public JWTParam(String jwt, String domain, String role) {
        this.jwt = jwt;
        this.domain = domain;
        this.role = role;
    }

    public String getJwt() {
        return jwt;
    }

    public String getDomain() {
        return domain;
    }

    public String getRole() {
        return role;
    }
}
