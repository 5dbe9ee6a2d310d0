/*
 * Wraps a decoded token held as nested maps and reads single claims by fixed key paths. Each
 * accessor passes one path array to JsonUtil.getObjectByPath and returns the found value only when
 * it has the expected type, otherwise null, so a missing or differently typed claim never causes a
 * cast error here. The map is kept by reference and this class never changes it.
 */
package com.huawei.cloudsop.common.tokenhelper.token;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.cloudsop.common.tokenhelper.util.json.JsonUtil;

import java.util.List;
import java.util.Map;

/**
 * TokenMapObj
 *
 */
public class TokenMapObj {
    /** LOGGER */
    protected static final OssLog LOGGER = OssLogFactory.getLog(TokenMapObj.class);

    /**
     * Key paths from the outermost map inward: the expiry, for example, is the "expires_at" entry
     * of the map stored under "token".
     */
    static final String[] TOKEN_EXPIRE_TIME = new String[] { "token", "expires_at" };
    static final String[] TOKEN_USER_DOMAIN_ID = new String[] { "token", "user", "domain", "id" };
    static final String[] TOKEN_USER_ID = new String[] { "token", "user", "id" };
    static final String[] TOKEN_USER_NAME = new String[] { "token", "user", "name" };
    static final String[] TOKEN_ROLES = new String[] { "token", "roles" };
    static final String[] TOKEN_USER_DOMAIN_NAME = new String[] { "token", "user", "domain", "name" };
    static final String[] TOKEN_PROJECT_ID = new String[] { "token", "project", "id" };
    static final String[] TOKEN_PROJECT_NAME = new String[] { "token", "project", "name" };
    /**
     * Agency paths under token.assumeBy, mirroring the user and domain paths above.
     */
    static final String[] OM_AGENCY_USER_ID = new String[] { "token", "assumeBy", "user", "id" };
    static final String[] OM_AGENCY_USER_NAME = new String[] { "token", "assumeBy", "user", "name" };
    static final String[] OM_AGENCY_ORG_ID = new String[] { "token", "assumeBy", "user", "domain", "id" };
    static final String[] OM_AGENCY_ORG_NAME = new String[] { "token", "assumeBy", "user", "domain", "name" };

    /**
     * The exact reference the constructor received; no copy is made.
     */
    Map<String, Object> tokenObj = null;

    /**
     * constructor
     * 
     * @param tokenMapObj
     *            token map
     */
    public TokenMapObj(Map<String, Object> tokenMapObj) {
        tokenObj = tokenMapObj;
    }

    /**
     * get token map obj
     * 
     * @return Map tokenObj
     */
    public Map<String, Object> getTokenMapObj() {
        // Returns the live map, so changes made through it are seen by every accessor.
        return this.tokenObj;
    }

    /**
     * getTokenExpireTime
     * 
     * @return String
     */
    public String getTokenExpireTime() {
        Object expireTimeObj = JsonUtil.getObjectByPath(tokenObj, TOKEN_EXPIRE_TIME);
        // instanceof is false for null, so an absent claim and a non-string value both give null.
        if (expireTimeObj instanceof String) {
            return (String) expireTimeObj;
        }
        return null;
    }

    /**
     * getTenantID
     * 
     * @return String
     */
    public String getTenantID() {
        Object tenanteIDObj = JsonUtil.getObjectByPath(tokenObj, TOKEN_USER_DOMAIN_ID);
        if (tenanteIDObj instanceof String) {
            return (String) tenanteIDObj;
        }
        return null;
    }

    /**
     * getDomainID
     * 
     * @return String
     */
    public String getDomainID() {
        // Same value as getTenantID, read from token.user.domain.id.
        return getTenantID();
    }

    /**
     * getRoleList
     * 
     * @return List
     */
    public List<?> getRoleList() {
        Object roleListObj = JsonUtil.getObjectByPath(tokenObj, TOKEN_ROLES);
        // The list is returned as found, with no copy and no check of its element types.
        if (roleListObj instanceof List<?>) {
            return (List<?>) roleListObj;
        }
        return null;
    }

    /**
     * getUserID
     * 
     * @return String
     */
    public String getUserID() {
        Object tenanteIDObj = JsonUtil.getObjectByPath(tokenObj, TOKEN_USER_ID);
        if (tenanteIDObj instanceof String) {
            return (String) tenanteIDObj;
        }
        return null;
    }

    /**
     * getUserName
     * 
     * @return String
     */
    public String getUserName() {
        Object tenanteIDObj = JsonUtil.getObjectByPath(tokenObj, TOKEN_USER_NAME);
        if (tenanteIDObj instanceof String) {
            return (String) tenanteIDObj;
        }
        return null;
    }

    /**
     * getDomainName
     * 
     * @return String
     */
    public String getDomainName() {
        Object domainNameObj = JsonUtil.getObjectByPath(tokenObj, TOKEN_USER_DOMAIN_NAME);
        if (domainNameObj instanceof String) {
            return (String) domainNameObj;
        }
        return null;
    }

    /**
     * getProjectId
     *
     * @return String
     */
    public String getProjectId() {
        // Project fields come from token.project, not from the user's domain.
        Object projectId = JsonUtil.getObjectByPath(tokenObj, TOKEN_PROJECT_ID);
        if (projectId instanceof String) {
            return (String) projectId;
        }
        return null;
    }

    /**
     * getProjectName
     *
     * @return String
     */
    public String getProjectName() {
        Object projectName = JsonUtil.getObjectByPath(tokenObj, TOKEN_PROJECT_NAME);
        if (projectName instanceof String) {
            return (String) projectName;
        }
        return null;
    }

    /**
     * get source name
     *
     * @return source name
     */
    public String getSourceName() {
        // Source is the token's user name, token.user.name.
        return getUserName();
    }

    /**
     * get target name
     *
     * @return target name
     */
    public String getTargetName() {
        // Target is the user's domain name, token.user.domain.name, not the project name.
        return getDomainName();
    }
}
