/*
 * Reads user, domain, project and authorization data from a token's JSON tree. Each authorization
 * getter first asks getCallbackUrl for a named entry under the "callback" object. A non-empty URL
 * is handed to TokenParseUtil; otherwise the embedded "roles", "resources" or "permissions" node
 * is parsed, and an empty collection is returned when neither exists. Scalar getters do not fail
 * on missing nodes and fall back to "" or 0, and this token type carries no source or destination.
 */
package com.huawei.cloudsop.tokenhelper.token;

import com.fasterxml.jackson.databind.JsonNode;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.cloudsop.common.tokenhelper.util.TokenParseUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * OIA Token
 */
@Deprecated
public class OIAToken extends Token {
    private static final String RESOURCES_ITEM_NAME = "resources";
    private static final String PERMISSIONS_ITEM_NAME = "permissions";
    private static final String CALLBACK_ITEM_NAME = "callback";
    /**
     * Hides the base class constant of the same name, so getDomainId and getDomainName read
     * "odomain" while the inherited getDomain still reads "domain".
     */
    private static final String DOMAIN_ITEM_NAME = "odomain";

    public OIAToken(String plainToken) throws ServiceException {
        super(plainToken);
    }

    /**
     * get odomain id.
     *
     * @return id
     */
    public String getDomainId() {
        JsonNode domainObj = getPropObj(DOMAIN_ITEM_NAME);
        if (domainObj != null) {
            JsonNode id = domainObj.get("id");
            // Jackson's textValue gives null for a non-text node, so a numeric id yields null;
            // only a missing id yields "".
            return id == null ? "" : id.textValue();
        } else {
            return "";
        }
    }

    /**
     * get odomain name.
     *
     * @return odomain name
     */
    public String getDomainName() {
        JsonNode domainObj = getPropObj(DOMAIN_ITEM_NAME);
        if (domainObj != null) {
            JsonNode name = domainObj.get("name");
            return name == null ? "" : name.textValue();
        } else {
            return "";
        }
    }

    /**
     * get project id. can be null
     *
     * @return project id
     */
    public String getProjectId() {
        JsonNode projectObj = getPropObj(PROJECT_ITEM_NAME);
        if (projectObj != null) {
            JsonNode projectid = projectObj.get("id");
            return projectid == null ? "" : projectid.textValue();
        } else {
            return "";
        }
    }

    /**
     * get the user id.
     *
     * @return user id
     */
    public int getUserId() {
        JsonNode userObj = getUser();
        if (userObj != null) {
            JsonNode userid = userObj.get("id");
            // asInt converts numeric text and gives 0 for anything it cannot convert, so a missing
            // or non-numeric user id both come back as 0.
            return userid == null ? 0 : userid.asInt();
        } else {
            return 0;
        }
    }

    /**
     * get username, not account.
     *
     * @return username.
     */
    public String getUserName() {
        JsonNode userObj = getUser();
        if (userObj != null) {
            JsonNode name = userObj.get("name");
            return name == null ? "" : name.textValue();
        } else {
            return "";
        }
    }

    /**
     * get role ids.
     *
     * @return role ids.
     */
    public List<Integer> getRoleIds() {
        // A callback URL takes priority over the embedded roles; the empty list is returned only
        // when there is no URL and the JSON tree is null.
        String callbackUrl = getCallbackUrl("roleCallBack");
        if (StringUtils.isNotEmpty(callbackUrl)) {
            return TokenParseUtil.getRoleIdsByCallbackUrl(callbackUrl);
        } else if (jsontoken != null) {
            JsonNode rolesArr = jsontoken.get(ROLES_ITEM_NAME);
            return TokenParseUtil.parseRoleIds(rolesArr);
        }
        return Collections.emptyList();
    }

    /**
     * Returns null when there is no "callback" object and "" when that object lacks the property;
     * callers test with isNotEmpty, so both mean no callback.
     */
    private String getCallbackUrl(String propName) {
        JsonNode callbackObj = getPropObj(CALLBACK_ITEM_NAME);
        if (callbackObj != null) {
            JsonNode callbackNode = callbackObj.get(propName);
            return callbackNode == null ? "" : callbackNode.textValue();
        } else {
            return null;
        }

    }

    /**
     * get role resourceGroups
     *
     * @return map role with resource list
     */
    public Map<Integer, List<String>> getRoleResourceGroups() {
        String callbackUrl = getCallbackUrl("resourceCallBack");
        if (StringUtils.isNotEmpty(callbackUrl)) {
            return TokenParseUtil.getRoleResGroupsByCallbackUrl(callbackUrl);
        }

        JsonNode resourcesObj = getPropObj(RESOURCES_ITEM_NAME);
        if (resourcesObj != null) {
            return TokenParseUtil.parseRoleResourceGroups(resourcesObj);
        }
        return Collections.emptyMap();
    }


    /**
     * get resource group id list. not covered role
     *
     * @return resource group ids.
     */
    public List<String> getResourceGroups() {
        String callbackUrl = getCallbackUrl("resourceCallBack");
        if (StringUtils.isNotEmpty(callbackUrl)) {
            return TokenParseUtil.getRoleResGroupIds(callbackUrl);
        }

        // A HashSet merges ids that appear under several resource entries, so each id is listed
        // once and the order of the result is not fixed.
        Set<String> resourceGroupIds = new HashSet<>();
        JsonNode resourcesObj = getPropObj(RESOURCES_ITEM_NAME);
        if (resourcesObj != null) {
            // Iterating a JsonNode visits array elements or object field values, so "resources"
            // may be either an array or an object.
            for (JsonNode jsonNode : resourcesObj) {
                resourceGroupIds.addAll(TokenParseUtil.getResourceGroups(jsonNode));
            }
        }
        return new ArrayList<>(resourceGroupIds);
    }

    /**
     * get each role permissions.
     *
     * @return permissions array.
     */
    public Map<Integer, List<String>> getRolePermissions() {
        String callbackUrl = getCallbackUrl("permissionCallBack");
        if (StringUtils.isNotEmpty(callbackUrl)) {
            return TokenParseUtil.getRolePermissionByCallbackUrl(callbackUrl);
        }

        JsonNode permissionsObj = getPropObj(PERMISSIONS_ITEM_NAME);
        if (permissionsObj != null) {
            return TokenParseUtil.parseRolePermissions(permissionsObj);
        }
        return Collections.emptyMap();
    }

    @Override
    public String getSource() {
        // Returns null, unlike SIAToken, which returns "" when its claim is missing.
        return null;
    }

    @Override
    public String getDest() {
        return null;
    }
}
