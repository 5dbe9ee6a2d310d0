package com.huawei.cloudsop.common.tokenhelper.certificate;

import com.huawei.cloudsop.common.tokenhelper.auth.inf.IAuthManager;
import com.huawei.cloudsop.common.tokenhelper.token.inf.ITokenManager;
import com.huawei.cloudsop.common.tokenhelper.util.env.SysEnvironment;

import java.io.File;

/**
 * 证书管理接口
 *
 */
public interface ICertificateManager {
    /**
     * 证书文件的默认名称
     */
    String DEFAULT_CA_CERT_NAME = "caCert.pem";

    /**
     * This is the sign certificate's default file name. Both default paths are <app
     * root>/etc/cer/<name>, fixed once when the interface is initialised.
     */
    String DEFAULT_SIGN_CERT_NAME = "signCert.pem";

    /**
     * ca证书的绝对路径
     */
    String CA_CERT_DEFAULT_PATH = SysEnvironment.getAppRoot() + File.separator + "etc"
            + File.separator + "cer" + File.separator + DEFAULT_CA_CERT_NAME;

    /**
     * sign证书绝对路径
     */
    String SIGN_CERT_DEFAULT_PATH = SysEnvironment.getAppRoot() + File.separator + "etc"
            + File.separator + "cer" + File.separator + DEFAULT_SIGN_CERT_NAME;
    
    /**
     * whether cert file exists
     * 
     * @return whether cert file exists
     */
    boolean isCertFileExists();

    /**
     * check cert file and reload it if necessary
     */
    void reloadCertFile();
    
    /**
     * reload new cert file, then active it if the file exists and context doesn't equal old one.
     * 
     * @param authManager manager whose cert paths are reset on activation
     * @return whether activated
     */
    boolean reloadNewCertFile(IAuthManager authManager);
    
    /**
     * reload new cert file, then active it if the file exists and context doesn't equal old one.
     * 
     * @param tokenManager manager whose cert holder is reset on activation
     * @return whether activated
     */
    boolean reloadNewCertFile(ITokenManager tokenManager);
}
