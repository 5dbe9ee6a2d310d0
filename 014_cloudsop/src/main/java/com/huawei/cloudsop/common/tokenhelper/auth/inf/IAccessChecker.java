package com.huawei.cloudsop.common.tokenhelper.auth.inf;

import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.cloudsop.common.tokenhelper.exception.AuthServiceException;
import com.huawei.cloudsop.common.tokenhelper.expression.ast.BooleanExpression;
import com.huawei.cloudsop.common.tokenhelper.token.TokenMapObj;

/**
 * check whether the request has authorized access right
 *
 */
public interface IAccessChecker {

    /**
     * access check
     *
     * @param tokenMap
     * @param booleanExpreesion
     */
    void checkAccess(TokenMapObj tokenMap, BooleanExpression booleanExpreesion) throws AuthServiceException, ServiceException;
}
