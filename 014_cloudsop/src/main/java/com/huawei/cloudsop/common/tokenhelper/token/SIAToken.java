/*
 * Reads SIA-specific claims from a decoded token map: roles as a list of maps, the issuer as the
 * source name and the audience as the target name. Each getter returns null when the value at its
 * path has the wrong type.
 */
package com.huawei.cloudsop.common.tokenhelper.token;

import com.huawei.cloudsop.common.tokenhelper.util.json.JsonUtil;
import com.huawei.cloudsop.common.tokenhelper.util.validate.ValidateUtil;

import java.util.List;
import java.util.Map;

/**
 * SIAToken对象
 *
 */
public class SIAToken extends TokenMapObj {
    /**
     * Slash-separated paths are split into key arrays at lookup time, so token/iss becomes token
     * then iss.
     */
    private static final String TOKEN_ISS = "token/iss";

    private static final String TOKEN_AUD = "token/aud";

    public SIAToken(Map<String, Object> tokenMapObj) {
        super(tokenMapObj);
    }

    /**
     * 获取token中的所有角色<br>
     * 获取角色列表, 每个角色是一个MAP，MAP内,id的值为角色ID,name的值为角色NAME
     *
     * @return {@link java.util.List<java.util.Map<java.lang.String,java.lang.String>>}
     */
    @Override
    public List<Map<String, String>> getRoleList() {
        Object roleListObj = JsonUtil.getObjectByPath(tokenObj, TOKEN_ROLES);
        // Any value that is not a List, including null, gives null rather than an empty list.
        if (roleListObj instanceof List<?>) {
            return ValidateUtil.convertObjectToList(roleListObj);
        } else {
            return null;
        }
    }

    @Override
    public String getSourceName() {
        Object iss = JsonUtil.getObjectByPath(tokenObj, TOKEN_ISS.split("/"));
        if (iss instanceof String) {
            return (String) iss;
        }
        return null;
    }

    @Override
    public String getTargetName() {
        // Reads the audience claim under the same String-or-null rule as getSourceName.
        Object iss = JsonUtil.getObjectByPath(tokenObj, TOKEN_AUD.split("/"));
        if (iss instanceof String) {
            return (String) iss;
        }
        return null;
    }
}
