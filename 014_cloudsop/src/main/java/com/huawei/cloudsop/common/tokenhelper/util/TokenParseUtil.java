/*
 * Fetches role, permission and resource-group data from callback URLs and turns the JSON replies
 * into Java lists and maps. Each public callback method goes through restInvoker, which uses GET,
 * or POST for user groups. restInvoker then calls getResponseContent, which drops null responses
 * and any status other than 200. The body is parsed with JsonHelper and handed to a parse helper.
 * Most failures are logged and end in an empty list or map rather than an exception. Group id
 * lookups try a flat JSON string set first and fall back to the older role-keyed map of group
 * objects.
 */
package com.huawei.cloudsop.common.tokenhelper.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.util.clientsdk.JsonUtil;
import com.huawei.bsp.roa.util.restclient.RestfulParametes;
import com.huawei.bsp.roa.util.restclient.RestfulResponse;
import com.huawei.cloudsop.common.tokenhelper.util.http.MutableHttpServletRequest;
import com.huawei.cloudsop.common.tokenhelper.util.json.JsonHelper;
import com.huawei.cloudsop.common.tokenhelper.util.log.LogUtil;
import com.huawei.cloudsop.common.tokenhelper.util.rpc.RestHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * 解析Token的工具类
 */
public class TokenParseUtil {
    private static final OssLog LOGGER = OssLogFactory.getLog(TokenParseUtil.class);

    /**
     * 解析角色的id列表
     * 
     * @param rolesNode JsonNode对象
     * @return 角色id列表
     */
    public static List<Integer> parseRoleIds(JsonNode rolesNode) {
        // [{"id":10,"name":"ADMIN","description":"desc"},{"id":15,"name":"ROLEEXAMPLE","description":"desc"}]
        List<Integer> roleIds = new ArrayList<>();
        // Null or non-array input gives an empty mutable list; elements without an "id" field are
        // skipped.
        if (rolesNode == null || !rolesNode.isArray()) {
            return roleIds;
        }
        // 根据id字段获取角色列表
        for (JsonNode roleNode : rolesNode) {
            JsonNode idNode = roleNode.get("id");
            if (idNode != null) {
                // Jackson asInt also converts numeric text and yields 0 when no int can be
                // derived, so the sample above gives [10, 15] and {"id":"x"} adds 0.
                roleIds.add(idNode.asInt());
            }
        }
        return roleIds;
    }

    /**
     * 解析角色的id和名称列表
     * 
     * @param rolesNode JsonNode对象
     * @return 角色id和名称列表
     */
    private static List<?> parseRoleList(JsonNode rolesNode) {
        // [{"id":10,"name":"ADMIN","description":"desc"},{"id":15,"name":"ROLEEXAMPLE","description":"desc"}]
        List<Map<String, String>> roles = new ArrayList<>();
        if (rolesNode == null || !rolesNode.isArray()) {
            return roles;
        }
        // 根据id和name字段获取角色列表
        for (JsonNode roleNode : rolesNode) {
            JsonNode id = roleNode.get("id");
            JsonNode name = roleNode.get("name");
            // A map is built for every element but added only when both fields exist.
            Map<String, String> roleMap = new HashMap<>();
            if (id != null && name != null) {
                roleMap.put("id", id.asText());
                // textValue gives null when "name" is not a JSON string, so {"id":10,"name":5}
                // becomes {"id":"10","name":null}, while asText turns the numeric id into "10".
                roleMap.put("name", name.textValue());
                roles.add(roleMap);
            }
        }
        return roles;
    }

    /**
     * 调用IAM获取用户所拥有的角色列表
     * 
     * @param roleCallbackUrl IAM接口URL
     * @return 角色ID列表
     */
    public static List<Integer> getRoleIdsByCallbackUrl(String roleCallbackUrl) {
        // An HTTP failure and an empty reply both return an immutable empty list, unlike the
        // mutable list parseRoleIds returns.
        Optional<String> rsp = restInvoker(roleCallbackUrl);
        if (!rsp.isPresent()) {
            return Collections.emptyList();
        }
        try {
            // Parse errors arrive as ServiceException from JsonHelper and are also reduced to an
            // empty list.
            JsonNode rolesNode = JsonHelper.parserJsonNode(rsp.get());
            return parseRoleIds(rolesNode);
        } catch (ServiceException e) {
            LOGGER.warn("getRoleIdsByCallbackUrl error.", e);
            return Collections.emptyList();
        }
    }

    /**
     * 调用IAM获取用户所拥有的角色ID和名称列表
     * 
     * @param roleCallbackUrl IAM接口URL
     * @return 角色ID和名称列表
     */
    public static List<?> getRoleListByCallbackUrl(String roleCallbackUrl) {
        Optional<String> rsp = restInvoker(roleCallbackUrl);
        if (!rsp.isPresent()) {
            return Collections.emptyList();
        }
        try {
            JsonNode rolesArr = JsonHelper.parserJsonNode(rsp.get());
            // A body that is valid JSON but not an array reaches parseRoleList and still yields an
            // empty list.
            return parseRoleList(rolesArr);
        } catch (ServiceException e) {
            LOGGER.warn("getRoleListByCallbackUrl error.", e);
            return Collections.emptyList();
        }
    }

    /**
     * 解析各角色的权限信息
     * 
     * @param permissionsObj JSON对象
     * @return 各角色的权限信息
     */
    public static Map<Integer, List<String>> parseRolePermissions(JsonNode permissionsObj) {
        // {
        // 24: [
        // "SEC_SYS",
        // "AUTHKEY",
        // "SEC_ACL",
        // "RESOURCE_CFG",
        // "SCHED_VIEW",
        // "SCHED_MGR",
        // "APPMGR",
        // "SEC_SMP",
        // "SEC_AVERDUP",
        // "DEV_CENTER",
        // "RUN_OPS",
        // "MGR_OPS",
        // "FILE_CENTER",
        // "PATCH_MGR",
        // "PORTAL_MONITOR",
        // "ROLE_MGR",
        // "AUDIT"
        // ]
        // }
        Map<Integer, List<String>> rolePermissions = new HashMap<>();
        if (permissionsObj == null) {
            return rolePermissions;
        }

        // When unMarshal throws IOException, for example on a key that is not an integer, the map
        // stays empty, so a malformed body and an absent one look the same to callers.
        try {
            //permissions属性包含的对象Json 的Key为整数，而JsonNode不支持Key为Integer类型。
            //所以需要将permissionsObj转换为相应的Map类型
            rolePermissions.putAll(JsonUtil.unMarshal(permissionsObj.toString(),
                    new TypeReference<Map<Integer, List<String>>>() {
                    }));
        } catch (IOException e) {
            LOGGER.error("parseRolePermissions error.");
        }

        return rolePermissions;
    }

    /**
     * 调用IAM获取各角色权限信息
     * 
     * @param callbackUrl IAM接口URL
     * @return 各角色的权限信息
     */
    public static Map<Integer, List<String>> getRolePermissionByCallbackUrl(String callbackUrl) {
        Optional<String> rsp = restInvoker(callbackUrl);
        if (!rsp.isPresent()) {
            return Collections.emptyMap();
        }
        try {
            // Same flow as the role methods: GET, require status 200, parse, then convert the
            // integer-keyed object.
            JsonNode permissionsObj = JsonHelper.parserJsonNode(rsp.get());
            return parseRolePermissions(permissionsObj);
        } catch (ServiceException e) {
            LOGGER.warn("parser rolePermissions error.", e);
            return Collections.emptyMap();
        }
    }

    /**
     * 解析资源组的id列表
     * 
     * @param resGroupsNode JsonNode对象
     * @return 资源组id列表
     */
    public static List<String> getResourceGroups(JsonNode resGroupsNode) {
        // [{"desc":"","groupId":1,"label":["a","b"]}]
        List<String> resourceGroupIds = new ArrayList<>();
        // Only array input is read; groupId goes through asText, so the sample above gives ["1"].
        if (resGroupsNode == null || !resGroupsNode.isArray()) {
            return resourceGroupIds;
        }
        for (JsonNode res : resGroupsNode) {
            JsonNode groupId = res.get("groupId");
            if (groupId != null) {
                resourceGroupIds.add(groupId.asText());
            }
        }
        return resourceGroupIds;
    }

    /**
     * 解析角色对应的资源组的只读权限
     * 
     * @param resourcesObj JsonNode对象
     * @return 角色对应的资源组权限
     */
    public static Map<Integer, List<String>> parseRoleResourceGroups(JsonNode resourcesObj) {
        // {
        // "1": [
        // {
        // "desc": "",
        // "groupId": 1,
        // "label": [
        // "a",
        // "b"
        // ]
        // }
        // ]
        // }
        Map<Integer, List<String>> roleResGroups = new HashMap<>();
        if (resourcesObj == null) {
            return roleResGroups;
        }
        // A non-object node, such as an array, has no fields, so the result is an empty map.
        Iterator<Map.Entry<String, JsonNode>> iter = resourcesObj.fields();
        while (iter.hasNext()) {
            Map.Entry<String, JsonNode> entry = iter.next();
            // Keys go through Integer.parseInt, so a key such as "admin" ends the call with
            // NumberFormatException rather than an empty map; the sample above gives {1: ["1"]}.
            roleResGroups.put(Integer.parseInt(entry.getKey()), getResourceGroups(entry.getValue()));
        }

        return roleResGroups;
    }

    /**
     * 调用IAM接口获取角色对应的资源组ID列表
     * 
     * @param roleGroupCallbackUrl IAM接口URL
     * @return 角色的资源组ID列表
     */
    public static Map<Integer, List<String>> getRoleResGroupsByCallbackUrl(String roleGroupCallbackUrl) {
        Optional<String> rsp = restInvoker(roleGroupCallbackUrl);
        if (!rsp.isPresent()) {
            return Collections.emptyMap();
        }
        try {
            // The reply must be an object keyed by role id, as parseRoleResourceGroups expects.
            JsonNode resourcesObj = JsonHelper.parserJsonNode(rsp.get());
            return parseRoleResourceGroups(resourcesObj);
        } catch (ServiceException e) {
            LOGGER.warn("invoke callback error.", e);
            return Collections.emptyMap();
        }
    }

    public static List<String> getRoleResGroupIds(String callbackUrl) {
        // The query flag is appended to the given URL, and the reply goes to getGroupIds, which
        // accepts either a string array or the role-keyed object format.
        Optional<String> rsp = restInvoker(callbackUrl + "?only-ids=true");
        return rsp.map(TokenParseUtil::getGroupIds).orElse(Collections.emptyList());
    }

    public static List<String> getUserResGroupIds(String callbackUrl, String category, String userId) {
        // The request body is {"userId": userId, "category": [category]}, with the category
        // wrapped in a one-element list.
        Map<String, Object> params = new HashMap<>();
        params.put("userId", userId);
        params.put("category", Collections.singletonList(category));
        String rawData = JsonHelper.marshal(params);
        // An empty marshal result means the body could not be built, so no request is sent.
        if (StringUtils.isEmpty(rawData)) {
            return Collections.emptyList();
        }
        RestfulParametes restfulParametes = new RestfulParametes();
        restfulParametes.putHttpContextHeader("Content-Type", "application/json");
        restfulParametes.setRawData(rawData);
        Optional<String> rsp = restInvoker(callbackUrl, restfulParametes);
        // The reply's group ids are picked out for the same category that was sent.
        return !rsp.isPresent() ? Collections.emptyList() : getUserGroupIds(rsp.get(), category);
    }

    /**
     * POST counterpart of the GET restInvoker below; ServiceException and non-200 replies both
     * become an empty Optional.
     */
    private static Optional<String> restInvoker(String callBackUrl, RestfulParametes params) {
        try {
            RestfulResponse response = RestHelper.restFul().post(callBackUrl, params);
            return getResponseContent(callBackUrl, response);
        } catch (ServiceException e) {
            LOGGER.warn("invoke callback error, url=" + LogUtil.normalize(callBackUrl), e);
            return Optional.empty();
        }
    }

    private static List<String> getUserGroupIds(String responseContent, String category) {
        try {
            JSONObject responData = JSON.parseObject(responseContent);
            // fastjson getString returns the JSON text of an object-valued field, so
            // {"results":{"NE":["g1","g2"]}} gives the text {"NE":["g1","g2"]} here.
            String results = responData.getString("results");
            Map<String, List<String>> categoryGroupIds = JsonHelper.unMarshal(results,
                    new TypeReference<Map<String, List<String>>>() {
                    });
            // With category "NE" the example yields ["g1","g2"]; a null map or a missing category
            // gives an empty list.
            return categoryGroupIds == null ? Collections.emptyList() : categoryGroupIds.getOrDefault(category,
                    Collections.emptyList());
        } catch (IOException e) {
            LOGGER.warn("parse getUserGroupIds error.", e);
            return Collections.emptyList();
        }
    }

    public static List<String> getRoleOvpnTagIds(String callbackUrl) {
        // Same flow as getRoleResGroupIds but with the isOvpnIds flag, so the same two reply
        // formats are accepted.
        Optional<String> rsp = restInvoker(callbackUrl + "?isOvpnIds=true");
        return rsp.map(TokenParseUtil::getGroupIds).orElse(Collections.emptyList());
    }

    private static List<String> getGroupIds(String response) {
        try {
            // A flat array such as ["1","2","1"] parses as a set, which drops the repeated "1".
            Set<String> groups = JsonHelper.unMarshal(response, new TypeReference<Set<String>>() {
            });
            return groups == null ? Collections.emptyList() : new ArrayList<>(groups);
        } catch (IOException e) {
            LOGGER.warn("parse getRoleResGroupIds error.", e);
            // An IOException is taken to mean the older role-keyed format, so
            // {"1":[{"groupId":1}]} fails here and is retried as that format, giving ["1"].
            return getOldRspGroupIds(response);
        }
    }

    private static List<String> getOldRspGroupIds(String response) {
        try {
            // A set merges ids shared by several roles:
            // {"1":[{"groupId":1}],"2":[{"groupId":1},{"groupId":3}]} gives "1" and "3" once each.
            Set<String> resourceGroupIds = new HashSet<>();
            JsonNode resourcesObj = JsonHelper.parserJsonNode(response);
            Collection<List<String>> resourceGroups = parseRoleResourceGroups(resourcesObj).values();
            for (List<String> resourceGroup : resourceGroups) {
                resourceGroupIds.addAll(resourceGroup);
            }
            return new ArrayList<>(resourceGroupIds);
        } catch (ServiceException e) {
            LOGGER.warn("parse getRoleResGroupIds error.", e);
            return Collections.emptyList();
        }
    }

    private static Optional<String> restInvoker(String callBackUrl) {
        try {
            // A fresh, empty RestfulParametes is sent with each GET.
            RestfulResponse response = RestHelper.restFul().get(callBackUrl, new RestfulParametes());
            return getResponseContent(callBackUrl, response);
        } catch (ServiceException e) {
            LOGGER.warn("invoke callback error, url=" + LogUtil.normalize(callBackUrl), e);
            return Optional.empty();
        }
    }

    private static Optional<String> getResponseContent(String callBackUrl, RestfulResponse response) {
        if (response == null) {
            LOGGER.warn("invoke callback error, response is empty, url={}", LogUtil.normalize(callBackUrl));
            return Optional.empty();
        }
        // Only exactly 200 is accepted; any other code, including other 2xx codes such as 204, is
        // treated as failure.
        if (response.getStatus() != 200) {
            LOGGER.warn("invoke callback error, url={}, status={}",
                    LogUtil.normalize(callBackUrl), response.getStatus());
            return Optional.empty();
        }

        // A null body becomes an empty Optional, so callers handle it like a failed call.
        return Optional.ofNullable(response.getResponseContent());
    }

    /**
     * An existing MutableHttpServletRequest is returned as is, so repeated calls do not nest
     * wrappers around the same request.
     */
    public static MutableHttpServletRequest getMutableHttpServletRequest(HttpServletRequest httpRequest) {
        return httpRequest instanceof MutableHttpServletRequest
                ? (MutableHttpServletRequest) httpRequest
                : new MutableHttpServletRequest(httpRequest);
    }
}
