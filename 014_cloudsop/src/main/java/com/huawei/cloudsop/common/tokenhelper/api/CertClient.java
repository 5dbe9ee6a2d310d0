package com.huawei.cloudsop.common.tokenhelper.api;

import com.huawei.cloudsop.common.tokenhelper.certificate.ICertificateManager;
import com.huawei.cloudsop.common.tokenhelper.exception.AuthServiceException;
import com.huawei.cloudsop.common.tokenhelper.model.CertFileHolder;

/**
 * cert 客户端 解析和验证证书
 *
 */
public interface CertClient {

    /**
     * 加载证书
     * @param certManager   证书管理器
     */
    void loadCert(ICertificateManager certManager);

    /**
     * 检查证书参数是否有效
     * @param certFileHolder    证书文件信息
     */
    void validateCertFileHolder(CertFileHolder certFileHolder) throws AuthServiceException;

    /**
     * 校验并解析代理token信息
     * @param token         代理token
     * @param certFileHolder    证书
     * @param signCert      签名证书
     * @param caCert        CA证书
     * @return 解析后的token信息
     */
    String decryptToken(String token, CertFileHolder certFileHolder,
                        String signCert, String caCert) throws AuthServiceException;
}
