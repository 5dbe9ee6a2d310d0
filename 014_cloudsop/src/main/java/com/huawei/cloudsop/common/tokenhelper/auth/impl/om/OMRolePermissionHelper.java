/*
 * Static helpers that ask the platform privilege REST service whether a user or a set of roles
 * holds permissions. Every call goes through RetryUtil.retryRestWhenFail. authOmRole and
 * authByPolicy throw ServiceException on a non-200 status. authOmPermission, the path used by
 * OMAccessCheckerImpl, turns every exception and every non-2xx status into false.
 */
package com.huawei.cloudsop.common.tokenhelper.auth.impl.om;

import com.huawei.bsp.biz.util.RetryUtil;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.util.restclient.RestfulParametes;
import com.huawei.bsp.roa.util.restclient.RestfulResponse;
import com.huawei.cloudsop.common.tokenhelper.exception.AuthServiceException;
import com.huawei.cloudsop.common.tokenhelper.token.OMToken;
import com.huawei.cloudsop.common.tokenhelper.token.TokenMapObj;
import com.huawei.cloudsop.common.tokenhelper.util.rest.RestUtils;
import com.huawei.cloudsop.common.tokenhelper.util.rpc.RestHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OMRolePermissionHelper {
  private static final Logger LOGGER = LoggerFactory.getLogger(OMRolePermissionHelper.class);
  private static final String SYSTEM_ERROR_EXCEPTION = "framwork.remote.SystemError";

  private static final String POLICY_PERMISSION_URI = "/rest/plat/priv/v1/policy/authentication";

  /**
   * Joins the role ids with "&"; for example [3, 7, 9] gives "3&7&9". A token that is not an
   * OMToken yields an empty string, which authOmRole refuses.
   */
  public static String getRoleIds(TokenMapObj tokenMap) throws AuthServiceException {
    StringBuilder roleIds = new StringBuilder();
    if (tokenMap instanceof OMToken) {
      List<Integer> roleIdList = ((OMToken) tokenMap).getRoleIds();
      for (Integer roleId : roleIdList) {
        if (roleIds.length() == 0) {
          roleIds.append(roleId);
        } else {
          roleIds.append("&");
          roleIds.append(roleId);
        }
      }
    }
    return roleIds.toString();
  }

  public static boolean authOmRole(String roleIds, String permissionId)
      throws AuthServiceException, ServiceException {
    if (StringUtils.isEmpty(roleIds)) {
      LOGGER.error("roleIds is null");
      return false;
    }
    // Example: permission "p1" with roles "3&7" gives
    // "/rest/plat/priv/v1/operations/auth/global/p1/3&7".
    String authUrl = "/rest/plat/priv/v1/operations/auth/global/" + permissionId + "/" + roleIds;
    RestfulResponse roleContentRsp =
        RetryUtil.retryRestWhenFail(() -> RestHelper.restFul().get(authUrl, new RestfulParametes()));
    // A null response skips this error path and leads to false below.
    if (roleContentRsp != null && HttpStatus.OK_200 != roleContentRsp.getStatus()) {
      LOGGER.error("response not ok, content is {}", roleContentRsp.getResponseContent());
      throw new ServiceException(SYSTEM_ERROR_EXCEPTION, roleContentRsp.getStatus());
    }
    // Boolean.parseBoolean gives true only for a body equal to "true", ignoring case; anything
    // else is false.
    return roleContentRsp != null && Boolean.parseBoolean(roleContentRsp.getResponseContent());
  }

  public static boolean authByPolicy(int userId, String permissionId) throws ServiceException {
    // Sends a single permission, so exactly one result is read back.
    RestfulParametes params = RestUtils.createJsonRawDataParameters(userId,
        new String[] {permissionId});
    RestfulResponse response = RetryUtil.retryRestWhenFail(
        () -> RestHelper.restFul().post(POLICY_PERMISSION_URI, params));
    if (HttpStatus.OK_200 != response.getStatus()) {
      LOGGER.error("auth fail userId:{}, action:{}, httpCode: {}, content: {}", userId, permissionId,
          response.getStatus(), response.getResponseContent());
      throw new ServiceException(SYSTEM_ERROR_EXCEPTION, response.getStatus());
    }
    // A blank 200 body counts as denied rather than as an error.
    if (StringUtils.isNotBlank(response.getResponseContent())) {
      boolean[] results = RestUtils.getAuthResults(userId, response, 1);
      return results[0];
    } else {
      LOGGER.error("auth fail, response is empty, userId: {}, response: {}", userId,
          response.getResponseContent());
      return false;
    }
  }

  // 权限 项目
  public static boolean authOmPermission(Set<String> permissions, Set<String> projects,
      String userId, boolean authResultSupportAnd) {
    try {
      // A non-numeric userId throws NumberFormatException, which the catch below turns into false.
      int newUserId = Integer.parseInt(userId);
      Set<String> newPermissions = new HashSet<>();
      if (CollectionUtils.isNotEmpty(permissions)) {
        // Each permission has its "permission:" prefix length stripped before the request. The
        // original, unstripped set is what goes to parseAuthResultWithProject.
        permissions.forEach(permission -> newPermissions.add(format(permission)));
      }

      RestfulParametes restfulParametes = RestUtils
          .createJsonRawDataParametersWithProject(newUserId, newPermissions, projects);
      RestfulResponse response = RetryUtil.retryRestWhenFail(
          () -> RestHelper.restFul().post(POLICY_PERMISSION_URI, restfulParametes));
      // Any 2xx status is accepted here, while the other helpers require exactly 200.
      boolean accessResult = HttpStatus.isSuccess(response.getStatus());
      if (accessResult && StringUtils.isNotEmpty(response.getResponseContent())) {
        // A null projects set marks the check as not project-scoped; an empty set still counts as
        // project-scoped.
        boolean isProjectAuth = (projects != null);
        return RestUtils.parseAuthResultWithProject(response, authResultSupportAnd, isProjectAuth,
            permissions);
      } else {
        LOGGER.warn("auth failed, userId is {}, accessResult is {}, httpCode is {}", userId, accessResult,
            response.getStatus());
      }
    } catch (Exception e) {
      LOGGER.error("auth failed, userId is {}.", userId, e);
    }
    return false;
  }

  /**
   * Drops as many leading characters as "permission:" has, without checking the prefix:
   * "permission:read" gives "read". A shorter string throws StringIndexOutOfBoundsException, which
   * authOmPermission catches and turns into false.
   */
  private static String format(String permission) {
    return permission.substring("permission:".length());
  }
}
