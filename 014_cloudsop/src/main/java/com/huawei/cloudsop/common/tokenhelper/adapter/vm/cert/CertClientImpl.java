/*
 * Implements CertClient for the VM environment, where certificate files are read from disk by
 * path. loadCert asks the certificate manager to reload only when its file is absent.
 * validateCertFileHolder rejects a missing holder or empty paths with AuthServiceException.
 * decryptToken hands the holder's two paths to the ITokenCms found by AdapterFactory, so
 * validation should run before it.
 */
package com.huawei.cloudsop.common.tokenhelper.adapter.vm.cert;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.cloudsop.common.tokenhelper.api.AdapterFactory;
import com.huawei.cloudsop.common.tokenhelper.api.CertClient;
import com.huawei.cloudsop.common.tokenhelper.certificate.ICertificateManager;
import com.huawei.cloudsop.common.tokenhelper.exception.AuthServiceException;
import com.huawei.cloudsop.common.tokenhelper.model.CertFileHolder;

import org.apache.commons.lang3.StringUtils;

/**
 * vm 环境下证书解析
 *
 */
public class CertClientImpl implements CertClient {
    private static final OssLog LOGGER = OssLogFactory.getLogger(CertClientImpl.class);

    @Override
    public void loadCert(ICertificateManager certManager) {
        // Reloads only when the manager reports the file missing; an existing file is left as it
        // is.
        if (!certManager.isCertFileExists()) {
            certManager.reloadCertFile();
        }
    }

    @Override
    public void validateCertFileHolder(CertFileHolder certFileHolder) throws AuthServiceException {
        if (certFileHolder == null
                || StringUtils.isEmpty(certFileHolder.getSignCertFilePath())
                || StringUtils.isEmpty(certFileHolder.getCaCertFilePath())) {
            LOGGER.error("LinuxOpenSSLTokenDecrypter >> validateParams >> certFilePath is null or empty");
            throw new AuthServiceException("authentication.bad_param");
        }
    }

    /**
     * 解析代理token
     */
    @Override
    public String decryptToken(String encryptedToken,
                               CertFileHolder certFileHolder,
                               String signCert,
                               String caCert) throws AuthServiceException {
        // Reads both paths from the holder, so a null holder fails here with NullPointerException.
        // A null result from the token CMS, meaning verification failed, is returned unchanged.
        return AdapterFactory
                .getTokenCms()
                .decryptToken(encryptedToken, certFileHolder.getSignCertFilePath(),
                        certFileHolder.getCaCertFilePath());
    }
}
