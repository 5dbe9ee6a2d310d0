/*
 * Decides whether a token's user may perform an operation described by a parsed boolean permission
 * expression. checkAccess walks the expression tree depth-first, putting each permission name into
 * one set and the kind of each combining node into another. It rejects a tree that mixes And with
 * Or or holds any other combining node, then asks the expression's optional callback for project
 * ids. Permissions, projects, user id and the node kinds then go to OMRolePermissionHelper for a
 * remote decision. Every rejection raises AuthServiceException with the same message key.
 */
package com.huawei.cloudsop.common.tokenhelper.auth.impl.om;

import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.cloudsop.common.tokenhelper.auth.inf.IAccessChecker;
import com.huawei.cloudsop.common.tokenhelper.exception.AuthServiceException;
import com.huawei.cloudsop.common.tokenhelper.expression.ast.BooleanExpression;
import com.huawei.cloudsop.common.tokenhelper.expression.ast.NonTerminal;
import com.huawei.cloudsop.common.tokenhelper.expression.ast.nonterminal.And;
import com.huawei.cloudsop.common.tokenhelper.expression.ast.nonterminal.Or;
import com.huawei.cloudsop.common.tokenhelper.expression.ast.terminal.PermissionExpress;
import com.huawei.cloudsop.common.tokenhelper.token.TokenMapObj;
import com.huawei.cloudsop.common.tokenhelper.util.validate.ValidateUtil;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OMAccessCheckerImpl implements IAccessChecker {
  private static final Logger LOGGER = LoggerFactory.getLogger(OMAccessCheckerImpl.class);

  @Override
  public void checkAccess(TokenMapObj tokenMap, BooleanExpression booleanExpression) throws AuthServiceException, ServiceException {
    ValidateUtil.assertNotNull(booleanExpression, "booleanExpression");
    // Stays empty when the expression is a single permission; authOmPermission treats an empty set
    // the same as AND.
    Set<Integer> configRules = new HashSet<>();
    String userId = tokenMap.getUserID();
    Set<String> permissions = new HashSet<>();
    // 1. 解析服权限策略
    //1.1 如果只有一条权限配置信息，则没有AND，OR
    if (booleanExpression instanceof PermissionExpress) {
      // Only the text after the first colon is kept as the permission name (see getPermission).
      String permission = getPermission(booleanExpression.toString());
      LOGGER.info(
          "OMAuthManagerImpl >> isTokenAccess >> single PermissionExpress. permission={}", permission);
      permissions.add(permission);
    } else if (booleanExpression instanceof NonTerminal) {
      NonTerminal nonTerminal = (NonTerminal) booleanExpression;
      if (nonTerminal instanceof And) {
        configRules.add(OMConfigRuler.AND.getType());
      } else if (nonTerminal instanceof Or) {
        configRules.add(OMConfigRuler.OR.getType());
      } else {
        configRules.add(OMConfigRuler.MULTI.getType());
      }
      // The root's kind is recorded before recursing, so a lone And node yields configRules {AND}.
      recursiveParsePermissions(permissions, nonTerminal, configRules);
    } else {
      LOGGER.error(
          "OMAuthManagerImpl >> isTokenAccess failed >> illegal permission configurations in policy.");
      throw new AuthServiceException("authentication.roles_not_access");
    }
    //2. 计算所有项目权限
    // 只处理单一AND或单一OR的配置，混合配置直接拒绝
    if ((configRules.size() > 1) || configRules.contains(OMConfigRuler.MULTI.getType())) {
      throw new AuthServiceException("authentication.roles_not_access");
    }

    long start = System.currentTimeMillis();
    Set<String> projects = null;
    // With no callback, projects stays null, which the helper reads as a check without projects.
    if (booleanExpression.getCallback() != null) {
      projects = booleanExpression.getCallback().callback();
    }
    long cost = System.currentTimeMillis() - start;
    // A slow resolver is only logged; the check still goes on.
    if (cost > 500L) {
      LOGGER.warn("project resolver cost over {} ms.", cost);
    }

    //3. 校验权限
    authOmPermission(permissions, projects, userId, configRules);
  }

  private void authOmPermission(Set<String> permissions, Set<String> projects, String userId, Set<Integer> configRules)
      throws AuthServiceException {
    // The flag is true for a single permission or an all-AND tree, and false for an all-OR tree.
    // By this point MULTI and mixed trees have already been refused.
    boolean authResultSupportAnd = configRules.size() == 0 ||
            configRules.contains(OMConfigRuler.AND.getType());
    if (!OMRolePermissionHelper.authOmPermission(permissions, projects, userId, authResultSupportAnd)) {
      throw new AuthServiceException("authentication.roles_not_access");
    }
  }

  /**
   * Visits the left child and then the right child, adding permissions and node kinds into the
   * caller's sets. Duplicates collapse because both are sets. A child that is neither a permission
   * nor a combining node is logged and skipped rather than refused, so it adds no permission.
   */
  private void recursiveParsePermissions(Set<String> permissions, NonTerminal nonTerminal,
      Set<Integer> configRules) throws AuthServiceException {
    BooleanExpression leftBooleanExpression = nonTerminal.getLeft();
    if (leftBooleanExpression instanceof NonTerminal) {
      if (leftBooleanExpression instanceof And) {
        configRules.add(OMConfigRuler.AND.getType());
      } else if (leftBooleanExpression instanceof Or) {
        configRules.add(OMConfigRuler.OR.getType());
      } else {
        configRules.add(OMConfigRuler.MULTI.getType());
      }
      recursiveParsePermissions(permissions, (NonTerminal) leftBooleanExpression, configRules);
    } else if (leftBooleanExpression instanceof PermissionExpress) {
      String permission = getPermission(leftBooleanExpression.toString());
      permissions.add(permission);
      LOGGER.info(
          "OMAuthManagerImpl >> isTokenAccess >> multi PermissionExpress. permission={}", permission);
    } else {
      LOGGER.warn(
          "OMAuthManagerImpl >> recursiveParsePermissions failed >> left not Permission or NonTerminal,pass");
    }

    BooleanExpression rightBooleanExpression = nonTerminal.getRight();
    if (rightBooleanExpression instanceof PermissionExpress) {
      String permission = getPermission(rightBooleanExpression.toString());
      permissions.add(permission);
      LOGGER.info(
          "OMAuthManagerImpl >> isTokenAccess >> multi PermissionExpress. permission={}", permission);
    } else if (rightBooleanExpression instanceof NonTerminal) {
      if (rightBooleanExpression instanceof And) {
        configRules.add(OMConfigRuler.AND.getType());
      } else if (rightBooleanExpression instanceof Or) {
        configRules.add(OMConfigRuler.OR.getType());
      } else {
        configRules.add(OMConfigRuler.MULTI.getType());
      }
      recursiveParsePermissions(permissions, (NonTerminal) rightBooleanExpression, configRules);
    } else {
      LOGGER.warn(
          "OMAuthManagerImpl >> recursiveParsePermissions failed >> right not Permission or NonTerminal,pass");
    }
  }

  /**
   * Example: "permission:read" gives "read". With no colon, indexOf returns -1 and substring(0)
   * returns the whole string; a null input yields null through StringUtils.
   */
  private String getPermission(String permission) {
    int index = StringUtils.indexOf(permission, ":");
    return StringUtils.substring(permission, index + 1);
  }
}
