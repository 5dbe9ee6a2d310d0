/*
 * Keeps the certificate files used for token verification current. reloadCertFile downloads
 * certificates only when none exist. The reloadNewCertFile pair downloads into a fresh holder and
 * compares its files with the current ones byte for byte. On a match it cleans up the old files;
 * otherwise it swaps in the new holder, clears the token decode cache and passes the new paths to
 * the given auth or token manager. One lock serializes both reload paths, so two threads never
 * download or swap at once.
 */
package com.huawei.cloudsop.common.tokenhelper.certificate;

import com.huawei.cloudsop.common.tokenhelper.auth.inf.IAuthManager;
import com.huawei.cloudsop.common.tokenhelper.certificate.workers.CertFileCleaner;
import com.huawei.cloudsop.common.tokenhelper.certificate.workers.CertFileDownloader;
import com.huawei.cloudsop.common.tokenhelper.model.CertFileHolder;
import com.huawei.cloudsop.common.tokenhelper.token.TokenDecodeCache;
import com.huawei.cloudsop.common.tokenhelper.token.inf.ITokenManager;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 证书管理接口的实现类
 *
 */
public class CertificateManegerImpl implements ICertificateManager {

    private static final Logger logger = LoggerFactory.getLogger(CertificateManegerImpl.class);
    
    /**
     * The same lock guards the existence check, the download and the replacement of
     * certFileHolder, so the swap in activateNewCertFile is never seen half done by another
     * reload.
     */
    private final ReentrantLock certFilelock = new ReentrantLock();
    
    private CertFileHolder certFileHolder;
    
    private CertFileDownloader certFileDownloader;
    
    
    public CertificateManegerImpl(CertFileHolder certFileHolder) {
        this.certFileHolder = certFileHolder;
        certFileDownloader = new CertFileDownloader();
    }
    
    public CertificateManegerImpl(CertFileHolder certFileHolder, 
            CertFileDownloader certFileDownloader) {
        this.certFileHolder = certFileHolder;
        this.certFileDownloader = certFileDownloader;
    }
    
    /**
     * 下载证书
     *
     */
    private boolean downloadCertFile(CertFileHolder certFileHolder) {
        if (certFileHolder == null) {
            logger.error("CertificateManegerImpl >> downloadCertFile >> certFileHolder is null");
            return false;
        }
        return certFileDownloader.downloadCertFile(certFileHolder.getCertFileHolderCopy());
    }
    
    @Override
    public boolean isCertFileExists() {
        return certFileHolder != null && certFileHolder.isCertFileExists();
    }

    @Override
    public void reloadCertFile() {
        certFilelock.lock();
        try {
            // The existence check sits inside the lock, so a second caller waiting here finds the
            // files already downloaded by the first and skips the download.
            if (!isCertFileExists()) {
                boolean flag = downloadCertFile(certFileHolder);
                logger.warn("CertificateManegerImpl >> reloadCertFile >> load cert flag: " + flag);
            }
        } finally {
            certFilelock.unlock();
        }
    }

    @Override
    public boolean reloadNewCertFile(IAuthManager authManager) {
        if (certFileHolder == null || authManager == null) {
            logger.error("CertificateManegerImpl >> reloadNewCertFile >> certFileHolder or authManager is null");
            return false;
        }
        // Each public overload checks its own argument and delegates with the other manager set to
        // null, so only the manager passed in is notified on activation.
        return reloadNewCertFile(authManager, null);
    }

    @Override
    public boolean reloadNewCertFile(ITokenManager tokenManager) {
        if (certFileHolder == null || tokenManager == null) {
            logger.error("CertificateManegerImpl >> reloadNewCertFile >> certFileHolder or tokenManager is null");
            return false;
        }
        return reloadNewCertFile(null, tokenManager);
    }

    private boolean reloadNewCertFile(IAuthManager authManager, ITokenManager tokenManager) {
        certFilelock.lock();
        try {
            // When the holder reports that no update is allowed, the method returns false without
            // downloading anything.
            if (!certFileHolder.canCertFileUpdate()) {
                return false;
            }
            logger.debug("CertificateManegerImpl >> reloadNewCertFile start...");
            CertFileHolder newCertFileHolder = certFileHolder.getNewCertFileHolder();
            // New certificates are written through a separate holder, so a failed download leaves
            // the current holder and its files in use.
            if (!downloadCertFile(newCertFileHolder)) {
                return false;
            }
    
            // The reload time is recorded after any successful download, even when the content
            // turns out identical and nothing is activated.
            certFileHolder.setLatestReloadTime(Calendar.getInstance().getTimeInMillis());
            return activateNewCertFile(newCertFileHolder, authManager, tokenManager);
        } finally {
            certFilelock.unlock();
        }
    }

    /**
     * 新证书内容与当前证书不同时启用新证书，相同时清理旧证书文件
     *
     */
    private boolean activateNewCertFile(CertFileHolder newCertFileHolder, IAuthManager authManager, 
            ITokenManager tokenManager) {
        // Identical content means nothing changes: old files are cleaned through a copy of the new
        // holder, and false tells the caller no activation happened.
        if (isCertFileContextEquals(newCertFileHolder, certFileHolder)) {
            new CertFileCleaner().cleanOldCertFile(newCertFileHolder.getCertFileHolderCopy(), 5L);
            logger.debug("CertificateManegerImpl >> activateNewCertFile >> cleanOldCertFiles");
            return false;
        }
        //如果证书更换，清除缓存
        String oldCaPath = certFileHolder.getCaCertFilePath();
        String oldSignPath = certFileHolder.getSignCertFilePath();
        // Clearing the decode cache on every swap stops results decoded with the old certificates
        // from being reused.
        TokenDecodeCache.resetCache();
        
        newCertFileHolder.updateFilesName(oldCaPath, oldSignPath);
        this.certFileHolder = newCertFileHolder;
        
        if (authManager != null) {
            // reSetCertPath takes the sign path first and the CA path second.
            authManager.reSetCertPath(newCertFileHolder.getSignCertFilePath(), 
                    newCertFileHolder.getCaCertFilePath());
        }
        
        if(tokenManager != null) {
            tokenManager.resetCertHolder(newCertFileHolder);
        }
        logger.debug("CertificateManegerImpl >> activateNewCertFile >> active new cert files");
        return true;
    }
    
    /**
     * 判断新证书文件和当前证书实际文件是否一致
     */
    private boolean isCertFileContextEquals(CertFileHolder newCertFile, CertFileHolder oldCertFile) {
        File newSignCertFile = new File(newCertFile.getSignCertFilePath());
        File oldSignCertFile = new File(oldCertFile.getSignCertFilePath());
        
        File newCaCertFile = new File(newCertFile.getCaCertFilePath());
        File oldCaCertFile = new File(oldCertFile.getCaCertFilePath());
        try {
            // The && stops early, so the CA files are compared only when the sign files match.
            // Commons IO treats two missing files as equal. An IOException is logged and counted
            // as different content, which leads to activation.
            return FileUtils.contentEquals(newSignCertFile, oldSignCertFile)
                    && FileUtils.contentEquals(newCaCertFile, oldCaCertFile);
        } catch (IOException e) {
            logger.error("CertificateManegerImpl >> isCertFileContextEquals >> IOException");
        }
        return false;
    }
}
