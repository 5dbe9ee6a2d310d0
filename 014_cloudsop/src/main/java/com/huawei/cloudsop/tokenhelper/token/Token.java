/*
 * Holds a token's JSON tree, parsed once from plain text in the constructor, and offers lookups of
 * its top-level properties through getPropObj. The getters here and in the subclasses build on
 * getPropObj, which returns null instead of failing when the tree is missing. Subclasses add
 * type-specific fields and must supply a source and a destination.
 */
package com.huawei.cloudsop.tokenhelper.token;

import com.fasterxml.jackson.databind.JsonNode;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.cloudsop.common.tokenhelper.util.json.JsonHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * base token abstraction. support 3 type tokens.
 */
@Deprecated
public abstract class Token {
    protected static final OssLog LOGGER = OssLogFactory.getLog(OIAToken.class);

    protected static final String DOMAIN_ITEM_NAME = "domain";
    protected static final String PROJECT_ITEM_NAME = "project";
    protected static final String USER_ITEM_NAME = "user";
    protected static final String ROLES_ITEM_NAME = "roles";

    protected JsonNode jsontoken;

    /**
     * A null input leaves jsontoken null, after which each lookup returns null, "" or an empty
     * list instead of throwing.
     */
    public Token(String plainToken) throws ServiceException {
        if (plainToken != null) {
            this.jsontoken = JsonHelper.parserJsonNode(plainToken);
        }
    }

    public abstract String getSource();

    public abstract String getDest();

    public JsonNode getJsontoken() {
        return this.jsontoken;
    }

    /**
     * Replacing the tree changes what all later getter calls return, because no derived value is
     * cached.
     */
    public void setJsontoken(JsonNode jsontoken) {
        this.jsontoken = jsontoken;
    }

    /**
     * get domain obj: can be used for OIA.
     *
     * @return domain object
     */
    public JsonNode getDomain() {
        return getPropObj(DOMAIN_ITEM_NAME);
    }

    /**
     * get user object
     *
     * @return user
     */
    public JsonNode getUser() {
        return getPropObj(USER_ITEM_NAME);
    }

    /**
     * get role list of token
     *
     * @return role list.
     */
    public List<Map<String, String>> getRoles() {
        // Each role becomes a one-entry map keyed "name"; a missing or non-array "roles" node
        // yields an empty list.
        List<Map<String, String>> roles = new ArrayList<>();
        if (jsontoken != null) {
            JsonNode rolesArray = jsontoken.get(ROLES_ITEM_NAME);
            if (rolesArray != null && rolesArray.isArray()) {
                for (JsonNode node : rolesArray) {
                    Map<String, String> role = new HashMap<>();
                    role.put("name", node.get("name").textValue());
                    roles.add(role);
                }
            }
        }
        return roles;
    }

    /**
     * get expires time.
     *
     * @return expires time
     */
    public String getExpiresAt() {
        if (jsontoken != null) {
            JsonNode expires = jsontoken.get("expires_at");
            // A missing expiry gives "", which TokenManager's expiry check rejects.
            return expires == null ? "" : expires.textValue();
        } else {
            return "";
        }
    }

    public JsonNode getPropObj(String propName) {
        return jsontoken == null ? null : jsontoken.get(propName);
    }

}
