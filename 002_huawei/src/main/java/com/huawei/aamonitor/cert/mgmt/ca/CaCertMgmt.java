/*
 * Installs a CA certificate and key from a given directory into the ETCD ca folder and records
 * their metadata. The constructor canonicalises the directory and checks that it is secure and
 * holds ca.cer and ca_key.pem. Replacement copies the two files in and runs the check-CA script
 * with the password; a non-zero result is reported as a failed password check. On success it
 * stores the encrypted password and the file formats in the CA manifest. Backup, revert and backup
 * cleanup work on a whole-directory copy named ca_bak beside the ca folder, while clearing and
 * generating do nothing.
 */
package com.huawei.aamonitor.cert.mgmt.ca;

import com.huawei.aamonitor.cert.CertEncryptType;
import com.huawei.aamonitor.cert.constant.ContentFactory;
import com.huawei.aamonitor.cert.mgmt.CertManifestMgmt;
import com.huawei.aamonitor.cert.mgmt.CommonCertMgmt;
import com.huawei.aamonitor.exception.CertException;
import com.huawei.aamonitor.exception.FileException;
import com.huawei.aamonitor.util.EnvsUtil;
import com.huawei.aamonitor.util.ExceptionStackLogger;
import com.huawei.aamonitor.util.SystemToolUtil;
import com.huawei.aamonitor.util.encryption.ArbEncryption;
import com.huawei.aamonitor.util.file.AAMFileUtil;
import com.huawei.aamonitor.util.file.AAMSecureFileUtil;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * ca cert mgmt
 *
 */
public class CaCertMgmt extends CommonCertMgmt {
    private static final String BACKUP_CA_PATH = EnvsUtil.getEtcdRoot() + File.separator + "ca_bak";

    private static final String SRC_CA_PATH = EnvsUtil.getEtcdRoot() + File.separator + "ca";

    private static final String SRC_CA_CER = SRC_CA_PATH + File.separator + "ca.cer";

    private static final String SRC_CA_KEY = SRC_CA_PATH + File.separator + "ca_key.pem";

    /**
     * Clear CA password as given; it is appended to the check script's inputs and encrypted for
     * the manifest.
     */
    private final String pwd;

    private final String caPath;

    /**
     * When true, the source directory must not be the current ca folder.
     */
    private final boolean needNew;

    /**
     * 构造函数
     *
     * @param path          ca文件路径
     * @param pwd           ca密码
     * @param needNew       是否需要从外部位置读取ca重签
     * @param certEncryptType 证书校验算法
     * @throws FileException 证书异常
     */
    public CaCertMgmt(String path, String pwd, boolean needNew, CertEncryptType certEncryptType) throws FileException {
        super("CA", ContentFactory.getContent(certEncryptType).checkCaCommand());
        // The canonical form lets the secure-directory test and the same-folder comparison work on
        // resolved paths; checkCaPathValid treats a null result as an invalid path.
        this.caPath = AAMFileUtil.getCanonicalPath(path);
        this.needNew = needNew;
        // caPath and needNew are assigned before this call because the validation reads both.
        checkCaPathValid();
        this.pwd = pwd;
    }

    private void checkCaPathValid() throws FileException {
        if (caPath == null) {
            throw new FileException("invalid CA path");
        }

        if (!AAMSecureFileUtil.isInSecureDir(caPath)) {
            throw new FileException("capath is not secure");
        }

        fileExist(caPath, "CA path not exist");
        fileExist(caPath + File.separator + "ca.cer", "ca.cer not exist");
        fileExist(caPath + File.separator + "ca_key.pem", "ca_key.pem not exist");

        // Example: with needNew set and path pointing at the ETCD root's ca folder, construction
        // fails.
        if (needNew && caPath.equals(AAMFileUtil.getCanonicalPath(SRC_CA_PATH))) {
            throw new FileException("new CA path is same as current CA path");
        }
    }

    private void fileExist(String filePath, String errorMsg) throws FileException {
        if (!AAMFileUtil.exists(filePath)) {
            throw new FileException(errorMsg);
        }
    }

    private void checkNewCaCert() throws CertException, FileException {
        // When the source's ca.cer path string equals the live one, the copy is skipped. Otherwise
        // both live files are overwritten before the check runs, and the previous files remain
        // only in ca_bak if backup ran earlier.
        if (!SRC_CA_CER.equals(caPath + File.separator + "ca.cer")) {
            AAMFileUtil.copyFile(caPath + File.separator + "ca.cer", SRC_CA_CER);
            AAMFileUtil.copyFile(caPath + File.separator + "ca_key.pem", SRC_CA_KEY);
        }

        String tmpExecFile = generateExecFile();
        List<String> list = initShellInputParams();
        // The password follows the two root paths as the script's third input.
        Collections.addAll(list, pwd);
        try {
            generate(tmpExecFile, list);
        } catch (CertException e) {
            // A non-zero script result is reported as a password-check failure, and replaceCaCert
            // does not run.
            throw new CertException("failed to check ca password", ExceptionStackLogger.getCallStack(e));
        }
    }

    private void replaceCaCert() throws CertException {
        // An empty or null encryption result stops the method before the manifest is touched.
        String encryptedPwd = ArbEncryption.getInstance().encrypt(this.pwd.toCharArray());
        if (StringUtils.isEmpty(encryptedPwd)) {
            throw new CertException("encrypt ca password failed");
        }
        saveManifest(encryptedPwd);
    }

    @Override
    protected void saveManifest(String encryptedPwd) throws CertException {
        Map<String, String> caCerMap = new HashMap<>();
        caCerMap.put("format", "PEM");
        caCerMap.put("storeType", "X509");

        try {
            // Each save replaces the manifest entry for that file, so the ca.cer entry is
            // rewritten even when only the key's password changes.
            CertManifestMgmt.saveCaManifest("ca.cer", caCerMap);
        } catch (FileException e) {
            SystemToolUtil.println(e.getMessage());
            throw new CertException("failed to generate ca cer manifest ", ExceptionStackLogger.getCallStack(e));
        }

        Map<String, String> caKeyMap = new HashMap<>();
        caKeyMap.put("format", "PEM");
        caKeyMap.put("storeType", "PKCS1");
        // The key entry carries the encrypted password as keyPass.
        caKeyMap.put("keyPass", encryptedPwd);

        try {
            CertManifestMgmt.saveCaManifest("ca_key.pem", caKeyMap);
        } catch (FileException e) {
            SystemToolUtil.println(e.getMessage());
            throw new CertException("failed to generate ca key manifest ", ExceptionStackLogger.getCallStack(e));
        }
    }

    @Override
    protected void checkCertEmpty() {
        // CaMgmt不需要check cert is empty
    }

    @Override
    protected void backup0() throws FileException {
        // Any older backup is deleted first, so ca_bak then holds only a copy of the current ca
        // folder.
        AAMFileUtil.delete(BACKUP_CA_PATH);
        AAMFileUtil.copyDirectory(SRC_CA_PATH, BACKUP_CA_PATH);
    }

    @Override
    protected void clear0() {
        // CaMgmt不需要clear
    }

    @Override
    protected void revert0() throws FileException {
        // Without a backup, revert does nothing and still reports success. With one, it swaps the
        // backup in and removes it, so a second revert is a no-op.
        if (AAMFileUtil.exists(BACKUP_CA_PATH)) {
            AAMFileUtil.delete(SRC_CA_PATH);
            AAMFileUtil.copyDirectory(BACKUP_CA_PATH, SRC_CA_PATH);
            AAMFileUtil.delete(BACKUP_CA_PATH);
        }
    }

    @Override
    protected void generate0() {
        // CaMgmt不需要generate
    }

    @Override
    protected void replace0() throws FileException, CertException {
        checkNewCaCert();
        replaceCaCert();
    }

    @Override
    protected void clearBackup0() throws FileException {
        AAMFileUtil.delete(BACKUP_CA_PATH);
    }

    @Override
    public void replaceCipher() throws CertException {
        // Rewrites only the manifest from the current password, without copying files or running
        // the check script.
        replaceCaCert();
    }
}
