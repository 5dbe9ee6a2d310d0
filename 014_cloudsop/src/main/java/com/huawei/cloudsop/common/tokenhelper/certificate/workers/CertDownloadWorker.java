/*
 * Each certificate is staged in its own sibling file and only then moved over the target, so a
 * failed write leaves the target untouched. CertFileDownloader runs one instance per certificate
 * on a thread pool and reads the Boolean from call(). The fields are final and set once in the
 * constructor, so instances share no state.
 */
package com.huawei.cloudsop.common.tokenhelper.certificate.workers;

import com.huawei.cloudsop.common.tokenhelper.util.file.SafeFileSystem;
import com.huawei.cloudsop.common.tokenhelper.util.log.LogUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes one certificate to a temp file and moves it into place, used by CertFileDownloader
 *
 */
public class CertDownloadWorker implements Callable<Boolean> {
    private static final Logger LOGGER = LoggerFactory.getLogger(CertDownloadWorker.class);

    private final String originCertFilePath;

    private final String tempCertFilePath;

    private final String certContent;

    public CertDownloadWorker(String certFilePath, String certContent) {
        this.originCertFilePath = certFilePath;
        this.certContent = certContent;
        // The temp path sits next to the target. For example, "/certs/caCert.pem" gives
        // "/certs/caCert.pem.temp". Keeping it in the same directory keeps the move on one
        // filesystem, and leftovers of this form match UnmanageableCertFileFilter.
        this.tempCertFilePath = originCertFilePath + ".temp";
    }

    private void deleteTempFile(String filePath) {
        File file = new File(filePath);

        try {
            if (!file.delete()) {
                LOGGER.error("CertDownloadWorker >> deleteTempFile >> delete temp file: {} failed", LogUtil.normalize(filePath));
            }
        } catch (SecurityException e) {
            LOGGER.error("CertDownloadWorker >> deleteTempFile >> SecurityException filePath:" + LogUtil.normalize(filePath));
        }
    }

    private boolean writeToTempFile(String content) {
        if (StringUtils.isEmpty(content)) {
            LOGGER.error("CertDownloadWorker >> writeToFile>>content or filePath is null");
            return false;
        }

        OutputStream certOS = null;

        try {
            certOS = SafeFileSystem.createSafeFileSystem().createNewSafeFile(tempCertFilePath);
            if (certOS == null) {
                return false;
            }
            certOS.write(content.getBytes(StandardCharsets.UTF_8));
            certOS.flush();
            return true;
        } catch (IOException e) {
            LOGGER.error("CertDownloadWorker >> writeToFile >> write file throw an exception!");
            deleteTempFile(tempCertFilePath);
            return false;
        } finally {
            SafeFileSystem.closeResource(certOS);
        }
    }

    @Override
    public Boolean call() {
        if (StringUtils.isEmpty(originCertFilePath) || StringUtils.isEmpty(certContent)) {
            LOGGER.error("CertDownloadWorker bad parameters >> certFilePath or certContent isEmpty");
            return false;
        }

        // The move runs only after a successful write, so empty content or a failed write never
        // reaches the target path.
        return writeToTempFile(certContent) && renameFile();
    }

    private boolean renameFile() {
        try {
            // ATOMIC_MOVE makes the rename fail with an IOException instead of falling back to
            // copy-and-delete when the filesystem cannot move atomically.
            Files.move(new File(tempCertFilePath).toPath(), new File(originCertFilePath).toPath(),
                    StandardCopyOption.ATOMIC_MOVE);
            return true;
        } catch (IOException e) {
            LOGGER.error("CertDownloadWorker >> renameFile failed" + e.getMessage());
            deleteTempFile(tempCertFilePath);
            // After a failed move the target path is deleted as well, so a false result leaves no
            // certificate at that path unless the delete itself fails, which is only logged.
            deleteTempFile(originCertFilePath);
            return false;
        }
    }
}
