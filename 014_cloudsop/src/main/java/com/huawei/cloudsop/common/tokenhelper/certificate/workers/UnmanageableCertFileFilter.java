/*
 * Accepts only names ending in ".pem" or ".pem.temp", except the two fixed names caCert.pem and
 * signCert.pem. For example, "caCert.pem.temp" and "old.pem" pass, while "ca.crt" does not.
 */
package com.huawei.cloudsop.common.tokenhelper.certificate.workers;

import java.io.File;
import java.io.FilenameFilter;

public class UnmanageableCertFileFilter implements FilenameFilter {

    private boolean isNotDefaultCertFile(String fileName) {
        return !"caCert.pem".equals(fileName) && !"signCert.pem".equals(fileName);
    }

    @Override
    public boolean accept(File dir, String fileName) {
        if (!(fileName.endsWith(".pem") || fileName.endsWith(".pem.temp"))) {
            return false;
        }
        return isNotDefaultCertFile(fileName);
    }

}
