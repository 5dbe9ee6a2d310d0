/*
 * Contract for token managers: turn a raw token string into JSON text or a TokenMapObj, replace
 * the certificate holder they use, and report which TokenManagerType they are.
 */
package com.huawei.cloudsop.common.tokenhelper.token.inf;

import com.huawei.cloudsop.common.tokenhelper.exception.AuthServiceException;
import com.huawei.cloudsop.common.tokenhelper.model.CertFileHolder;
import com.huawei.cloudsop.common.tokenhelper.token.TokenMapObj;

public interface ITokenManager {
    public String getTokenJsonStr(String tokenStr) throws AuthServiceException;
    
    public TokenMapObj getTokenJsonObj(String tokenStr) throws AuthServiceException;
    
    public void resetCertHolder(CertFileHolder certFileHolder);
    
    public TokenManagerType getType();
}
