/*
 * Replaces the parent's parallel IAM/SIA download with a template method: a subclass supplies both
 * certificate texts through getCertFile, and downloadCertFile writes them one after the other
 * straight to the paths held by CertFileHolder, with no temp file or rename. The map must carry
 * the keys "ca" and "signingCert".
 */
package com.huawei.cloudsop.common.tokenhelper.certificate.workers;

import com.huawei.cloudsop.common.tokenhelper.model.CertFileHolder;
import com.huawei.cloudsop.common.tokenhelper.util.file.SafeFileSystem;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractCertFileDownloader extends CertFileDownloader {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractCertFileDownloader.class);

    /**
     * Must return the PEM texts under "ca" and "signingCert"; a missing or empty entry makes
     * downloadCertFile return false.
     */
    protected abstract Map<String, String> getCertFile();

    /**
     * 下载证书文件
     *
     * @param certFileHolder 证书文件信息
     * @return boolean 证书文件是否下载成功
     */
    @Override
    public boolean downloadCertFile(CertFileHolder certFileHolder) {
        if (certFileHolder == null) {
            LOGGER.error("CertFileDownloader >> downloadCertFile >> certFileHolder is null");
            return false;
        }

        Map<String, String> certContentMap = getCertFile();

        LOGGER.info("CertDownloadWorker >> load cert file success");
        // The CA certificate is written first, and because of the short-circuit a failed CA write
        // leaves the signing certificate unwritten.
        return writeToFile(certContentMap.get("ca"), certFileHolder.getCaCertFilePath())
                && writeToFile(certContentMap.get("signingCert"), certFileHolder.getSignCertFilePath());
    }

    /**
     * Writes the content as UTF-8 directly to the final path and returns false on empty content, a
     * null stream or an IOException.
     */
    private boolean writeToFile(String certContent, String certFilePath) {
        if (StringUtils.isEmpty(certContent)) {
            LOGGER.error("OMCertFileDownloader >> writeToFile>>content or filePath is null");
            return false;
        }
        OutputStream certOS = null;

        try {
            certOS = SafeFileSystem.createSafeFileSystem().createNewSafeFile(certFilePath);
            if (certOS == null) {
                return false;
            }
            certOS.write(certContent.getBytes(StandardCharsets.UTF_8));
            certOS.flush();
            return true;
        } catch (IOException e) {
            LOGGER.error("OMCertFileDownloader >> writeToFile >> write file throw an exception!");
            // On a write error the partly written target file itself is deleted, since no separate
            // temp file exists here.
            deleteTempFile(certFilePath);
            return false;
        } finally {
            SafeFileSystem.closeResource(certOS);
        }
    }

    private void deleteTempFile(String certFilePath) {
        File file = new File(certFilePath);

        try {
            if (!file.delete()) {
                LOGGER.error("OMCertFileDownloader >> deleteTempFile >> delete temp file: {} failed", file.getName());
            }
        } catch (SecurityException e) {
            LOGGER.error("OMCertFileDownloader >> deleteTempFile >> SecurityException filePath:" + file.getName());
        }
    }

}
