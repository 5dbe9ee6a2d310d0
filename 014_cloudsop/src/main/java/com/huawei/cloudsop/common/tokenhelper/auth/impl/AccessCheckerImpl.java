/*
 * Grants access when a boolean rule evaluates to true over variables built from a decoded token.
 * The variables are the token's role names, its domain and its user id.
 */
package com.huawei.cloudsop.common.tokenhelper.auth.impl;

import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.cloudsop.common.tokenhelper.auth.inf.IAccessChecker;
import com.huawei.cloudsop.common.tokenhelper.exception.AuthServiceException;
import com.huawei.cloudsop.common.tokenhelper.expression.ast.BooleanExpression;
import com.huawei.cloudsop.common.tokenhelper.token.TokenMapObj;
import com.huawei.cloudsop.common.tokenhelper.util.validate.ValidateUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccessCheckerImpl implements IAccessChecker {

    private static final Logger LOGGER = LoggerFactory.getLogger(AccessCheckerImpl.class);

    /**
     * Each role entry is converted to a map and only its "name" value is kept, prefixed with
     * "role:"; entries without a name are skipped. A role named admin becomes "role:admin". A null
     * role list fails the assertion.
     */
    protected Map<String, List<String>> getRoleVariable(TokenMapObj tokenMap) throws AuthServiceException {
        List<?> roleObjList = tokenMap.getRoleList();
        ValidateUtil.assertNotNull(roleObjList, "roleList");
        List<String> authRoleList = new ArrayList<>();
        for (Object role : roleObjList) {
            Map<String, String> roleMap = ValidateUtil.convertObjectToMap(role);
            String roleStr = roleMap.get("name");
            if (null != roleStr) {
                authRoleList.add("role:" + roleStr);
            }
        }

        Map<String, List<String>> variables = new HashMap<String, List<String>>();
        variables.put("role", authRoleList);
        return variables;
    }

    /**
     * Roles are collected before the domain check, so a null role list is reported ahead of a
     * missing domain.
     */
    @Override
    public void checkAccess(TokenMapObj tokenMap, BooleanExpression booleanExpreesion)
            throws AuthServiceException, ServiceException {
        ValidateUtil.assertNotNull(booleanExpreesion, "booleanExpreesion");
        Map<String, List<String>> variables = getRoleVariable(tokenMap);

        String domain = tokenMap.getDomainName();
        if (StringUtils.isEmpty(domain)) {
            LOGGER.error("AccessCheckerImpl >> check failed for the token has no domain ");
            throw new AuthServiceException("authentication.roles_not_access");
        }
        // Domains get the same prefix style as roles, e.g. domain x becomes "domain:x", matching
        // how the rule's terms are compared.
        List<String> domains = new ArrayList<String>();
        domains.add("domain:" + domain);
        variables.put("domain", domains);
        // userId is stored unprefixed as a one-element list; role and domain values carry a
        // prefix.
        variables.put("userId", Collections.singletonList(tokenMap.getUserID()));

        // Any false result from the rule is treated as a denial with
        // authentication.roles_not_access.
        if (booleanExpreesion.interpret(variables)) {
            return;
        }
        LOGGER.error("AccessCheckerImpl >> checkAcess interpret check failed");
        throw new AuthServiceException("authentication.roles_not_access");

    }

}
