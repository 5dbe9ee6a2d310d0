/*
 * Runnable that clears extra certificate files from the folder holding the CA certificate. It
 * takes the folder from the CA path, lists the names accepted by UnmanageableCertFileFilter, turns
 * them into full paths and deletes each one. Failures are logged per file and never stop the loop.
 */
package com.huawei.cloudsop.common.tokenhelper.certificate.workers;

import com.huawei.cloudsop.common.tokenhelper.model.CertFileHolder;

import java.io.File;
import java.io.FilenameFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cleaning certificates Unmanageable
 *
 */
class UnmanageableCertFileCleaner implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(UnmanageableCertFileCleaner.class);

    private final CertFileHolder certFileHolder;

    UnmanageableCertFileCleaner(CertFileHolder certFileHolder) {
        this.certFileHolder = certFileHolder;
    }

    /**
     * Returns an empty array rather than null when the path is not a directory or listing fails,
     * so run() can loop without a null check.
     */
    private String[] getUnmanageableFiles(String folderPath) {
        String[] unmanagedFiles = new String[0];
        File folder = new File(folderPath);
        FilenameFilter fileFilter = new UnmanageableCertFileFilter();
        if (folder.isDirectory()) {
            String[] folderFiles = folder.list(fileFilter);
            if (folderFiles != null) {
                unmanagedFiles = folderFiles;
            }
        }
        return unmanagedFiles;
    }

    private String[] getUnmanageableFilePaths() {
        String[] unmanagedFielPathes = new String[0];
        if (certFileHolder == null) {
            LOGGER.error("UnmanageableCertFileCleaner >> getUnmanageableFilePaths >> bad parameter certFileHolder is null");
            return unmanagedFielPathes;
        }

        String certFilePath = certFileHolder.getCaCertFilePath();
        if (!certFileHolder.isValidCertFilePath(certFilePath)) {
            LOGGER.error("UnmanageableCertFileCleaner >> getUnmanageableFilePaths >> bad parameter certFileHolder's file path is not valid");
            return unmanagedFielPathes;
        }

        // get cert file's folder path
        int filePathIndex = certFilePath.lastIndexOf(File.separator);
        String folderPath = certFilePath.substring(0, filePathIndex);
        unmanagedFielPathes = getUnmanageableFiles(folderPath);
        // folder.list returns bare names, so each entry is rewritten in place with the folder
        // prefix before deletion.
        for (int i = 0; i < unmanagedFielPathes.length; i++) {
            String fileName = unmanagedFielPathes[i];
            unmanagedFielPathes[i] = folderPath + File.separator + fileName;
        }

        return unmanagedFielPathes;
    }

    @Override
    public void run() {
        String[] unmanageableFiles = getUnmanageableFilePaths();
        for (String filePath : unmanageableFiles) {
            File unmanagedFiles = new File(filePath);
            try {
                if (!unmanagedFiles.delete()) {
                    LOGGER.error("UnmanageableCertFileCleaner >> delete file: {} failed", unmanagedFiles.getName());
                }
            } catch (SecurityException e) {
                LOGGER.error("cleanOldCertFiles >> securrityException >> error");
            }
        }
    }

}
