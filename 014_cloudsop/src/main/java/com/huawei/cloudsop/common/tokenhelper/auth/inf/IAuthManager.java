package com.huawei.cloudsop.common.tokenhelper.auth.inf;

import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.cloudsop.common.tokenhelper.exception.AuthServiceException;
import com.huawei.cloudsop.common.tokenhelper.expression.ast.BooleanExpression;
import com.huawei.cloudsop.common.tokenhelper.model.CertFileHolder;
import com.huawei.cloudsop.common.tokenhelper.model.CustomizedAuthEntity;

import javax.servlet.http.HttpServletRequest;

/**
 * check the request legal access
 *
 */
public interface IAuthManager {

    /**
     * check the request legal access
     *
     * @param token
     * @param targetName 
     * @param operation  
     * @throws AuthServiceException
     */
    void isLegalAccess(String token, String targetName, String operation, CustomizedAuthEntity authEntity) 
        throws AuthServiceException, ServiceException;

    /**
     * check the request legal access
     *
     * @param httpRequest
     * @throws AuthServiceException
     */
    void isLegalAccess(HttpServletRequest httpRequest, String expression, CustomizedAuthEntity authEntity) 
        throws AuthServiceException, ServiceException;

    /**
     * 对token进行鉴权
     * @param token
     * @param expression
     * @param authEntity
     * @throws AuthServiceException
     */
    void isTokenAccess(String token, BooleanExpression expression, CustomizedAuthEntity authEntity) 
        throws AuthServiceException, ServiceException;
    
    /**
     * reset cert path
     *
     * @param signCertPath
     * @param caCertPath
     */
    void reSetCertPath(String signCertPath, String caCertPath);

    /**
     * Get Cert File Holder.
     *
     * @return {@code CertFileHolder}
     */
    CertFileHolder getCertFileHolder(); 
    
    /**
     * set authorized headers, for requirement of outside getter customized http request header
     * 
     * @param authEntity {@link CustomizedAuthEntity} to set customize http request header in 
     * @throws AuthServiceException
     */
    void setAuthorizedHeaders(String service, CustomizedAuthEntity authEntity) throws AuthServiceException;
}
