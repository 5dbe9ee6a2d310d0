/*
 * Authorizes a request that carries an SIA token. The token's roles and target are turned into
 * named variables, and a boolean expression is evaluated over them. checkAccess first rejects any
 * token that is not an SIAToken, then passes the map from getRoleVariable to the expression's
 * interpret method. A wrong token type and a false result both end in the same
 * AuthServiceException code.
 */
package com.huawei.cloudsop.common.tokenhelper.auth.impl.sia;

import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.cloudsop.common.tokenhelper.auth.impl.AccessCheckerImpl;
import com.huawei.cloudsop.common.tokenhelper.exception.AuthServiceException;
import com.huawei.cloudsop.common.tokenhelper.expression.ast.BooleanExpression;
import com.huawei.cloudsop.common.tokenhelper.token.SIAToken;
import com.huawei.cloudsop.common.tokenhelper.token.TokenMapObj;
import com.huawei.cloudsop.common.tokenhelper.util.validate.ValidateUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * sia access checker
 *
 */
public class SIAAccessCheckerImpl extends AccessCheckerImpl {

    private static final Logger logger = LoggerFactory.getLogger(SIAAccessCheckerImpl.class);

    @Override
    public void checkAccess(TokenMapObj tokenMap, BooleanExpression booleanExpreesion)
            throws AuthServiceException, ServiceException {
        // The type check comes before the null check on the expression, so a non-SIA token fails
        // even when the expression is null.
        if (!(tokenMap instanceof SIAToken)) {
            logger.error("SIAAccessCheckerImpl >> checkAcess SIAToken failed");
            throw new AuthServiceException("authentication.roles_not_access");
        }
        
        ValidateUtil.assertNotNull(booleanExpreesion, "booleanExpreesion");
        Map<String, List<String>> variables = getRoleVariable(tokenMap);
        // Only a true result returns normally; any false result falls through to the same
        // exception used for a wrong token type.
        if (booleanExpreesion.interpret(variables)) {
            return;
        }
        logger.error("SIAAccessCheckerImpl >> checkAcess interpret check failed");
        throw new AuthServiceException("authentication.roles_not_access");
    }
    
    @Override
    protected Map<String, List<String>> getRoleVariable(TokenMapObj tokenMap) throws AuthServiceException {
        List<?> roleList = tokenMap.getRoleList();
        ValidateUtil.assertNotNull(roleList, "roleList");
        List<String> authRoleList = new ArrayList<String>();
        for (Object role : roleList) {
            // Each role entry is converted to a string map and only its "name" key is read, so a
            // role {"name":"admin"} becomes "servicerole:admin", while a role with no name is
            // skipped silently.
            Map<String, String> roleMap = ValidateUtil.convertObjectToMap(role);
            String roleStr = roleMap.get("name");
            if (null != roleStr) {
                authRoleList.add("servicerole:" + roleStr);
            }
        }
        
        // The expression looks values up under the keys "servicerole" and "service". The service
        // list always holds exactly one entry: target "sia" gives "service:sia", and a null target
        // gives "service:null".
        Map<String, List<String>> variables = new HashMap<String, List<String>>();
        variables.put("servicerole", authRoleList);
        variables.put("service",
                Collections.singletonList("service:" + tokenMap.getTargetName()));
        return variables;
    }
}
