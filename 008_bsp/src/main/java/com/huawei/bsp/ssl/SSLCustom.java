/*
 * Resolves store file paths and decrypts keystore or truststore passwords for SSL setup. The
 * factory returns an implementation bound to one SSLOption, whose store path locates both the
 * store files and the password configuration. decode maps a marker string to the encrypted
 * password read from that configuration, then decrypts it.
 */
package com.huawei.bsp.ssl;

import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.bsp.deploy.util.SystemEnvVariablesImpl;
import com.huawei.bsp.deploy.util.serverconf.CertficateConfInContainer;
import com.huawei.bsp.deploy.util.serverconf.CertificateConf;
import com.huawei.bsp.deploy.util.serverconf.ICertificateConf;
import com.huawei.bsp.encrypt.cbb.CipherException;
import com.huawei.bsp.encrypt.cbb.CipherManager;
import com.huawei.bsp.encrypt.cbb.KeyType;

import java.io.File;

public abstract class SSLCustom {
    public static SSLCustom defaultSSLCustom(final SSLOption option) {
        return new SSLCustom() {
            @Override
            public String getFullPath(String storelocation) {
                // Joins the SSL root, the store path and the location with the platform separator;
                // store path "x" and location "a.jks" give root/x/a.jks on Unix.
                return DefaultEnvUtil.getSslRoot() + File.separator + option.getStorePath() + File.separator + storelocation;
            }

            @Override
            public char[] decode(char[] value) {
                // The configuration is rebuilt on each call, and both passwords are read even
                // though only one is used.
                ICertificateConf conf = getCertificateConf();
                String keyStore = conf.getProperty(option.getKeyStore(), "storePass");
                String trustStore = conf.getProperty(option.getTrustStore(), "storePass");
                String encryptText;
                String k = new String(value);
                // Only these two exact markers select a password; any other input is rejected
                // before decryption.
                if (k.equals("keyStoreValue")) {
                    encryptText = keyStore;
                } else if (k.equals("trustStoreValue")) {
                    encryptText = trustStore;
                } else {
                    throw new IllegalArgumentException("wrong value configured.");
                }
                try {
                    CipherManager cm = CipherManager.getInstance();
                    char[] result = cm.decryptV2(encryptText.toCharArray(), KeyType.LOCAL, "common_local");
                    // Both a null result and a CipherException become IllegalArgumentException, so
                    // callers handle one exception type.
                    if (result == null) {
                        throw new IllegalArgumentException("bad text to decrypt.");
                    }
                    return result;
                } catch (CipherException ex) {
                    throw new IllegalArgumentException(ex.getMessage());
                }
            }

            private ICertificateConf getCertificateConf() {
                SystemEnvVariablesImpl systemEnvVariablesImpl = new SystemEnvVariablesImpl();
                String certPwdPath = systemEnvVariablesImpl.getSslRoot() + File.separator + option.getStorePath() + File.separator + "cert_pwd";
                File certPwdFile = new File(certPwdPath);
                ICertificateConf certificateConf;
                // A regular cert_pwd file in the store directory selects the container
                // configuration; if the path is missing or is a directory, the default
                // configuration is used.
                if (certPwdFile.isFile()) {
                    certificateConf = new CertficateConfInContainer(option.getStorePath());
                } else {
                    certificateConf = new CertificateConf(option.getStorePath());
                }
                return certificateConf;
            }
        };
    }
    public abstract String getFullPath(String storelocation);
    public abstract char[] decode(char[] value);
    public String getHost() {
        return null;
    }
}
