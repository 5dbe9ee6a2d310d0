/*
 * Runnable that deletes the signing and CA certificate files named by one CertFileHolder.
 * CertFileCleaner schedules it after a delay to remove old certificates.
 */
package com.huawei.cloudsop.common.tokenhelper.certificate.workers;

import com.huawei.cloudsop.common.tokenhelper.model.CertFileHolder;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 删除指定证书文件CertFileHolder的工作线程
 *
 */
class SingleCertFileCleaner implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(SingleCertFileCleaner.class);

    private final CertFileHolder certFileHolder;

    SingleCertFileCleaner(CertFileHolder certFileHolder) {
        this.certFileHolder = certFileHolder;
    }

    /**
     * Delete failures and SecurityException are only logged, so one file's failure never stops the
     * next delete or reaches the executor.
     */
    private void deleteFile(File delFile) {
        try {
            if (!delFile.delete()) {
                LOGGER.error("SingleCertFileCleaner >> deleteFile >> delete temp file: {} failed", delFile.getName());
            }
        } catch (SecurityException e) {
            LOGGER.error("SingleCertFileCleaner >> deleteFile >> securrityException :" + delFile.getName());
        }
    }

    @Override
    public void run() {
        // Both paths must be non-empty. If either is missing, neither file is deleted.
        if (certFileHolder == null || StringUtils.isEmpty(certFileHolder.getSignCertFilePath())
                || StringUtils.isEmpty(certFileHolder.getCaCertFilePath())) {
            LOGGER.error("SingleCertFileCleaner >> run >> parameter is null");
            return;
        }

        File signFile = new File(certFileHolder.getSignCertFilePath());
        File caFile = new File(certFileHolder.getCaCertFilePath());
        // The signing file is deleted before the CA file, and a file that is already gone only
        // logs a failed delete.
        deleteFile(signFile);
        deleteFile(caFile);
    }

}
