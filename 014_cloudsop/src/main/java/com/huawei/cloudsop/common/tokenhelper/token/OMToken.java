/*
 * Reads OM-specific claims from a decoded token map. Scalar fields such as domain, organisation
 * and agency identities are looked up by fixed key paths and returned only when the value there is
 * a String. Role and resource-group queries first look for a callback URL under token.callback.
 * When one is set, they fetch the data through TokenParseUtil; otherwise they parse the roles or
 * resources embedded in the token. getJsonNode turns the raw map or list values into Jackson trees
 * so they can be walked.
 */
package com.huawei.cloudsop.common.tokenhelper.token;

import com.fasterxml.jackson.databind.JsonNode;
import com.huawei.cloudsop.common.tokenhelper.util.TokenParseUtil;
import com.huawei.cloudsop.common.tokenhelper.util.json.JsonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * OMToken对象
 *
 */
public class OMToken extends TokenMapObj {
    /** 资源组结构路径 */
    private static final String[] RESOURCES_NAME = new String[] {"token", "resources"};

    /** 回调Url路径 */
    private static final String[] CALLBACK_NAME = new String[] {"token", "callback"};

    /** OM域名 */
    private static final String[] OM_DOMAIN_NAME = new String[] {"token", "odomain", "name"};

    /**
     * Key path walked through the nested token map, token then odomain then id; anything other
     * than a String found there makes the getter return null.
     */
    private static final String[] OM_DOMAIN_ID = new String[] {"token", "odomain", "id"};

    /**
     * The organisation is read from the domain nested under token.user, not from token.odomain.
     */
    private static final String[] OM_ORG_NAME = new String[] {"token", "user", "domain", "name"};

    private static final String[] OM_ORG_ID = new String[] {"token", "user", "domain", "id"};

    public OMToken(Map<String, Object> tokenMapObj) {
        super(tokenMapObj);
    }

    /**
     * 获取token中的域名
     *
     * @return String
     */
    @Override
    public String getDomainName() {
        // A numeric or object value at the path yields null; it is not converted to a string.
        Object domainName = JsonUtil.getObjectByPath(tokenObj, OM_DOMAIN_NAME);
        if (domainName instanceof String) {
            return (String) domainName;
        }
        return null;
    }

    /**
     * 获取token中的域ID
     *
     * @return String
     */
    @Override
    public String getDomainID() {
        Object domainName = JsonUtil.getObjectByPath(tokenObj, OM_DOMAIN_ID);
        if (domainName instanceof String) {
            return (String) domainName;
        }
        return null;
    }

    /**
     * 获取Token里租户ID
     *
     * @return 租户ID
     */
    public String getOrgId() {
        Object orgId = JsonUtil.getObjectByPath(tokenObj, OM_ORG_ID);
        if (orgId instanceof String) {
            return (String) orgId;
        }
        return null;
    }

    /**
     * 获取租户Name
     *
     * @return 租户Name
     */
    public String getOrgName() {
        Object orgName = JsonUtil.getObjectByPath(tokenObj, OM_ORG_NAME);
        if (orgName instanceof String) {
            return (String) orgName;
        }
        return null;
    }

    /**
     * The agency getters follow the same String-or-null rule, each with its own key path.
     */
    public String getAgencyUserId() {
        Object agencyId = JsonUtil.getObjectByPath(tokenObj, OM_AGENCY_USER_ID);
        if (agencyId instanceof String) {
            return (String) agencyId;
        }
        return null;
    }

    public String getAgencyUserName() {
        Object agencyName = JsonUtil.getObjectByPath(tokenObj, OM_AGENCY_USER_NAME);
        if (agencyName instanceof String) {
            return (String) agencyName;
        }
        return null;
    }

    public String getAgencyOrgId() {
        Object agencyOrgId = JsonUtil.getObjectByPath(tokenObj, OM_AGENCY_ORG_ID);
        if (agencyOrgId instanceof String) {
            return (String) agencyOrgId;
        }
        return null;
    }

    public String getAgencyOrgName() {
        Object agencyOrgName = JsonUtil.getObjectByPath(tokenObj, OM_AGENCY_ORG_NAME);
        if (agencyOrgName instanceof String) {
            return (String) agencyOrgName;
        }
        return null;
    }

    /**
     * 获取token中的所有Role Ids
     *
     * @return {@link java.util.List<java.lang.Integer>}
     */
    public List<Integer> getRoleIds() {
        // A non-empty roleCallBack URL wins. A null result (no callback object) and an empty one
        // (no such entry) both fall back to the roles embedded in the token.
        String callbackUrl = getCallbackUrl("roleCallBack");
        if (StringUtils.isNotEmpty(callbackUrl)) {
            return TokenParseUtil.getRoleIdsByCallbackUrl(callbackUrl);
        }
        List<Integer> roleIds = new ArrayList<Integer>();

        // Without a token map the result is an empty list, not null.
        if (tokenObj != null) {
            JsonNode rolesArr = getJsonNode(JsonUtil.getObjectByPath(tokenObj, TOKEN_ROLES));
            roleIds.addAll(TokenParseUtil.parseRoleIds(rolesArr));
        }
        return roleIds;
    }

    @Override
    public List<?> getRoleList() {
        // With no role callback URL, this defers to the embedded role list of TokenMapObj.
        String callbackUrl = getCallbackUrl("roleCallBack");
        if (StringUtils.isNotEmpty(callbackUrl)) {
            return TokenParseUtil.getRoleListByCallbackUrl(callbackUrl);
        }
        return super.getRoleList();
    }

    /**
     * 获取roleId和关联的ResourceGoup
     *
     * @return roleId和关联的ResourceGoup
     */
    public Map<Integer, List<String>> getRoleResourceGroups() {
        // Tries the callback first, then the embedded token.resources tree, and returns an empty
        // map when neither exists or the conversion fails.
        String callbackUrl = getCallbackUrl("resourceCallBack");
        if (StringUtils.isNotEmpty(callbackUrl)) {
            return TokenParseUtil.getRoleResGroupsByCallbackUrl(callbackUrl);
        }
        JsonNode resourcesObj =
            getJsonNode(JsonUtil.getObjectByPath(tokenObj, RESOURCES_NAME));
        if (resourcesObj != null) {
            return TokenParseUtil.parseRoleResourceGroups(resourcesObj);
        }
        return Collections.emptyMap();
    }

    /**
     * Round-trips the value through JSON text to get a Jackson tree from plain maps and lists. A
     * serialisation failure is logged and gives null, which callers treat as absent data.
     */
    private JsonNode getJsonNode(Object object){
        try {
            return JsonUtil.unMarshal(JsonUtil.marshal(object), JsonNode.class);
        } catch (IOException e) {
            LOGGER.warn("parser json failed.");
        }
        return null;
    }

    /**
     * 获取所有的ResourceGoup
     *
     * @return 所有的ResourceGoup
     */
    public List<String> getResourceGroups() {
        String callbackUrl = getCallbackUrl("resourceCallBack");
        if (StringUtils.isNotEmpty(callbackUrl)) {
            return TokenParseUtil.getRoleResGroupIds(callbackUrl);
        }
        // A set merges group ids shared by several resource entries, so the returned list has no
        // duplicates and no guaranteed order.
        Set<String> resourceGroupIds = new HashSet<String>();
        JsonNode resourcesObj =
            getJsonNode(JsonUtil.getObjectByPath(tokenObj, RESOURCES_NAME));
        if (resourcesObj != null) {
            // Iterating a JsonNode visits array elements, or field values when the node is an
            // object.
            for (JsonNode jsonNodeObj : resourcesObj) {
                resourceGroupIds.addAll(TokenParseUtil.getResourceGroups(jsonNodeObj));
            }
        }
        return new ArrayList<String>(resourceGroupIds);
    }

    /**
     * 根据resCategory获取ResourceGroups
     * 通过回调接口获取
     *
     * @param resCategory 资源类别
     * @return ResourceGroups
     */
    public List<String> getResGroupsByCategory(String resCategory) {
        // Both a category and a user ID are required. This data is only reachable through
        // resourcePolicyCallBack, so without that URL the list is empty.
        if (StringUtils.isEmpty(resCategory) || StringUtils.isEmpty(getUserID())) {
            return Collections.emptyList();
        }
        String callbackUrl = getCallbackUrl("resourcePolicyCallBack");
        if (StringUtils.isNotEmpty(callbackUrl)) {
            return TokenParseUtil.getUserResGroupIds(callbackUrl, resCategory, getUserID());
        }
        return Collections.emptyList();
    }

    /**
     * 获取OVPN拥有的资源标签ID
     *
     * @return 资源标签ID
     */
    public List<String> getOvpnTagIds() {
        // OVPN tag ids are only available behind resourceCallBack; there is no embedded fallback.
        String callbackUrl = getCallbackUrl("resourceCallBack");
        if (StringUtils.isNotEmpty(callbackUrl)) {
            return TokenParseUtil.getRoleOvpnTagIds(callbackUrl);
        }
        return Collections.emptyList();
    }

    /**
     * 获取roleId和关联的Permissions
     *
     * @return 空Map
     */
    @Deprecated
    public Map<Integer, List<String>> getRolePermissions() {
        // Always returns an immutable empty map, whatever the token holds.
        return Collections.emptyMap();
    }

    /**
     * Returns null when token.callback is absent or cannot be converted, and an empty string when
     * it lacks propName; otherwise it returns the entry's text. textValue is null for non-text
     * nodes such as a number, which callers also treat as no callback.
     */
    private String getCallbackUrl(String propName) {
        JsonNode callbackObj = getJsonNode(JsonUtil.getObjectByPath(tokenObj, CALLBACK_NAME));
        if (callbackObj != null) {
            JsonNode callbackNode = callbackObj.get(propName);
            return callbackNode == null ? "" : callbackNode.textValue();
        }
        return null;
    }
}
