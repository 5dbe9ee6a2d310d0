package com.huawei.cloudsop.common.tokenhelper.auth.inf;

import com.huawei.cloudsop.common.tokenhelper.exception.AuthServiceException;
import com.huawei.cloudsop.common.tokenhelper.token.TokenMapObj;

/**
 * if the token is alive
 *
 */
public interface ITokenChecker {

    /**
     * check token valid
     *
     * @param tokenMap token
     */
    void checkToken(TokenMapObj tokenMap) throws AuthServiceException;
}
