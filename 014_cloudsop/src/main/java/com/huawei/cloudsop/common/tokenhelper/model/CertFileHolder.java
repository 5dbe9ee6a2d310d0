/*
 * Tracks the paths of a signing certificate and a CA certificate, both PEM files, for reloading
 * and rotation. The constructor checks both paths with AntiPathManipulateUtil and keeps empty
 * paths if either check fails, which makes isCertFileExists return false. isCertFileExists caches
 * a positive file check until canCertFileUpdate clears it. canCertFileUpdate allows a reload once
 * five minutes have passed since latestReloadTime. getNewCertFilePath and getNewCertFileHolder
 * build timestamped names, and updateFilesName renames the files to them. Fields are volatile so
 * other threads see updates without locking.
 */
package com.huawei.cloudsop.common.tokenhelper.model;

import com.huawei.cloudsop.common.tokenhelper.exception.AuthServiceException;
import com.huawei.cloudsop.common.tokenhelper.util.cmd.AntiPathManipulateUtil;

import java.io.File;
import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertFileHolder {

    public static final String SIGN_FILE_SYMBOL = "signCert";

    public static final String CA_FILE_SYMBOL = "caCert";

    public static final String CERT_FILE_SUFFIX = ".pem";

    public static final String TEMP_FILE_SUFFIX = ".temp";

    private static final Logger LOGGER = LoggerFactory.getLogger(CertFileHolder.class);

    private volatile String signCertFilePath = "";

    private volatile String caCertFilePath = "";

    /**
     * Starts at zero, so the first canCertFileUpdate call returns true. Only setLatestReloadTime
     * changes it.
     */
    private volatile long latestReloadTime = 0L;

    private volatile boolean certFileExistsFlag = false;

    /**
     * CertFileHolder
     * 
     * @param signCertFilePath
     *            sign cert path
     * @param caCertFilePath
     *            ca cert path
     */
    public CertFileHolder(String signCertFilePath, String caCertFilePath) {
        try {
            AntiPathManipulateUtil.checkFilePath(signCertFilePath);
            AntiPathManipulateUtil.checkFilePath(caCertFilePath);
        } catch (AuthServiceException e) {
            LOGGER.error("CertFileHolder constractor method find injection problem");
            return;
        }
        this.signCertFilePath = signCertFilePath;
        this.caCertFilePath = caCertFilePath;
    }

    public String getSignCertFilePath() {
        return signCertFilePath;
    }

    public String getCaCertFilePath() {
        return caCertFilePath;
    }

    /**
     * canCertFileUpdate 证书文件是否可以更新
     * 
     * @return 证书文件是否可以更新
     */
    public boolean canCertFileUpdate() {
        // Clearing the cached flag makes the next isCertFileExists look at the disk again. 300000
        // ms is five minutes, so after a reload recorded at time t the result turns true only
        // after t + 300000.
        certFileExistsFlag = false;
        long timeNow = Calendar.getInstance().getTimeInMillis();
        long miniTimeSlot = 300000L;
        return timeNow - latestReloadTime > miniTimeSlot;
    }

    /**
     * isCertFileExists 证书文件是否存在
     * 
     * @return 证书文件是否存在
     */
    public boolean isCertFileExists() {
        // Only a true result is cached; a false check is repeated on every call.
        if (certFileExistsFlag) {
            return true;
        }
        if (StringUtils.isEmpty(caCertFilePath) || StringUtils.isEmpty(signCertFilePath)) {
            LOGGER.error("isCertFileExists error>> caCerFilePath or sigCertFilePath is null");
            return false;
        }
        setFileExistsFlag();
        return certFileExistsFlag;
    }

    private void setFileExistsFlag() {
        File caFile = new File(caCertFilePath);
        File signFile = new File(signCertFilePath);
        certFileExistsFlag = (caFile.exists() && signFile.exists());
    }

    /**
     * isValidCertFilePath 证书路径是否有效
     * 
     * @param certFilePath
     *            证书路径
     * @return 证书路径是否有效
     */
    public boolean isValidCertFilePath(String certFilePath) {

        if (StringUtils.isEmpty(certFilePath)) {
            return false;
        }

        // The separator must appear after the first character, and the name must end in .pem. On a
        // system using /, the path /opt/certs/ca.pem passes, while /ca.pem and ca.pem fail.
        return certFilePath.lastIndexOf(File.separator) > 0 && certFilePath.endsWith(CERT_FILE_SUFFIX);
    }

    /**
     * getNewCertFilePath 获取新的证书文件路径
     * 
     * @param certFilePath
     *            新的证书路径
     * @param symbol
     *            符号
     * @return 新的证书文件路径
     */
    public String getNewCertFilePath(String certFilePath, String symbol) {
        if (!isValidCertFilePath(certFilePath)) {
            return "";
        }
        int filePathIndex = certFilePath.lastIndexOf(File.separator);
        String pathName = certFilePath.substring(0, filePathIndex);
        // Keeps the directory and replaces the file name with the symbol plus the current
        // milliseconds. Example: /opt/certs/sign.pem with signCert gives /opt/certs/signCert, then
        // the millisecond count, then .pem. An invalid path gives an empty string.
        String newFileName = symbol + Calendar.getInstance().getTimeInMillis() + CERT_FILE_SUFFIX;
        return pathName + File.separator + newFileName;
    }

    /**
     * getNewCertFileHolder 获取新的证书文件持有者
     * 
     * @return 证书文件持有者
     */
    public CertFileHolder getNewCertFileHolder() {
        String newSignFilePath = getNewCertFilePath(signCertFilePath, SIGN_FILE_SYMBOL);
        String newCAFilePath = getNewCertFilePath(caCertFilePath, CA_FILE_SYMBOL);

        return new CertFileHolder(newSignFilePath, newCAFilePath);
    }

    /**
     * getCertFileHolderCopy 获取证书文件持有者复制
     * 
     * @return 证书文件持有者复制
     */
    public CertFileHolder getCertFileHolderCopy() {

        // The copy goes through the constructor again, so both paths are checked anew.
        return new CertFileHolder(signCertFilePath, caCertFilePath);
    }

    /**
     * updateFilesName 更新文件名
     * 
     * @param caCertPath
     *            机构证书路径
     * @param signCertPath
     *            签名证书路径
     */
    public void updateFilesName(String caCertPath, String signCertPath) {
        if (!isValidCertFilePath(caCertPath) || !isValidCertFilePath(signCertPath)) {
            LOGGER.error("updateFilesName error>> caCerFilePath or sigCertFilePath is null");
            return;
        }
        File signCert = new File(signCertFilePath);
        File caCert = new File(caCertFilePath);
        // Both current files must exist before either one is renamed.
        if (!signCert.exists() || !caCert.exists()) {
            LOGGER.error("updateFilesName error>> signCert or caCert does not exsit");
            return;
        }

        File newSignCert = new File(signCertPath);
        File newCaCert = new File(caCertPath);

        if (!signCert.renameTo(newSignCert)) {
            LOGGER.warn("rename signCert failure.");
        }

        if (!caCert.renameTo(newCaCert)) {
            LOGGER.warn("rename caCert failure.");
        }

        // The stored paths switch to the new ones whether or not each rename succeeded.
        caCertFilePath = caCertPath;
        signCertFilePath = signCertPath;
    }

    public long getLatestReloadTime() {
        return latestReloadTime;
    }

    public void setLatestReloadTime(long latestReloadTime) {
        this.latestReloadTime = latestReloadTime;
    }
}
