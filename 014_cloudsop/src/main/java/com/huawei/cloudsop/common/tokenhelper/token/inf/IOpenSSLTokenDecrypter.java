/*
 * Contract for turning an encrypted token string into its plain text using certificates from a
 * CertFileHolder, failing with AuthServiceException.
 */
package com.huawei.cloudsop.common.tokenhelper.token.inf;

import com.huawei.cloudsop.common.tokenhelper.exception.AuthServiceException;
import com.huawei.cloudsop.common.tokenhelper.model.CertFileHolder;

public interface IOpenSSLTokenDecrypter {
    public String decryptToken(String tokenStr, CertFileHolder certFileHolder) throws AuthServiceException;
}
