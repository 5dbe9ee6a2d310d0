/*
 * Decrypts an encrypted token string with a given pair of certificate files. It validates the
 * input, then hands the token, the holder and both file paths to the adapter's cert client.
 */
package com.huawei.cloudsop.common.tokenhelper.token;

import com.huawei.cloudsop.common.tokenhelper.api.AdapterFactory;
import com.huawei.cloudsop.common.tokenhelper.exception.AuthServiceException;
import com.huawei.cloudsop.common.tokenhelper.model.CertFileHolder;
import com.huawei.cloudsop.common.tokenhelper.token.inf.IOpenSSLTokenDecrypter;
import com.huawei.cloudsop.common.tokenhelper.util.cmd.AntiCmdInjectionUtil;

import java.util.concurrent.ExecutorService;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Linux系统下的Token解密
 *
 */
public class LinuxOpenSSLTokenDecrypter implements IOpenSSLTokenDecrypter {
    private static final Logger logger = LoggerFactory.getLogger(LinuxOpenSSLTokenDecrypter.class);

    /**
     * The executor pool argument is accepted but not stored or used.
     */
    public LinuxOpenSSLTokenDecrypter(ExecutorService executorPool) {
        // nothing to do
    }

    @Override
    public String decryptToken(String encryptedToken, CertFileHolder certFileHolder) throws AuthServiceException {
        // Validation runs first, so a bad token or holder fails before the cert client is called.
        validateParams(encryptedToken, certFileHolder);
        return AdapterFactory.getCertClient().decryptToken(encryptedToken, certFileHolder,
                certFileHolder.getSignCertFilePath(), certFileHolder.getCaCertFilePath());
    }

    /**
     * 校验参数
     *
     * @param encryptedToken 加密的Token
     * @param certFileHolder 证书文件
     * @throws AuthServiceException 参数非法
     */
    private void validateParams(String encryptedToken, CertFileHolder certFileHolder) throws AuthServiceException {
        // Null and empty tokens both fail with authentication.bad_param.
        if (StringUtils.isEmpty(encryptedToken)) {
            logger.error("LinuxOpenSSLTokenDecrypter >> validateParams >> param is null or empty");
            throw new AuthServiceException("authentication.bad_param");
        }
        AdapterFactory.getCertClient().validateCertFileHolder(certFileHolder);

        // Checked after the holder, on the token text itself, because the token is then passed on
        // to the cert client.
        AntiCmdInjectionUtil.checkCommandInjection(encryptedToken);
    }
}
