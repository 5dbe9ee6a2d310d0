/*
 * Makes trust.cer in the SSL folder a copy of ca.cer from the CA folder, then saves an X509/PEM
 * manifest entry for it. No command is run, and the constructor passes null as the command.
 * Backup, revert, clear and clearBackup copy or delete the single file. Replacing repeats the same
 * copy, and replaceCipher does nothing.
 */
package com.huawei.aamonitor.cert.mgmt.ssl.impl;

import com.huawei.aamonitor.cert.mgmt.ssl.AbstractSslMgmt;
import com.huawei.aamonitor.cert.util.CertPathUtil;
import com.huawei.aamonitor.exception.CertException;
import com.huawei.aamonitor.exception.FileException;
import com.huawei.aamonitor.util.file.AAMFileUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 服务端trust证书文件
 *
 */
public class TrustCertMgmt extends AbstractSslMgmt {
    /**
     * 构造方法
     */
    public TrustCertMgmt() {
        super("trust cer", null);
    }

    @Override
    protected void backup0() throws FileException {
        AAMFileUtil.makeDirs(BACKUP_SSL_PATH);
        // Unlike ServerCertMgmt, any existing backup copy is not deleted before copying.
        AAMFileUtil.copyFile(SRC_SSL_PATH + File.separator + "trust.cer",
                BACKUP_SSL_PATH + File.separator + "trust.cer");
    }

    @Override
    protected void clear0() throws FileException {
        AAMFileUtil.delete(SRC_SSL_PATH + File.separator + "trust.cer");
    }

    @Override
    protected void revert0() throws FileException {
        // Revert creates the SSL folder if needed and copies without checking that a backup
        // exists.
        AAMFileUtil.makeDirs(SRC_SSL_PATH);
        AAMFileUtil.copyFile(BACKUP_SSL_PATH + File.separator + "trust.cer",
                SRC_SSL_PATH + File.separator + "trust.cer");
    }

    @Override
    protected void checkCertEmpty() throws FileException {
        if (AAMFileUtil.exists(SRC_SSL_PATH + File.separator + "trust.cer")) {
            throw new FileException("trust cer already exist");
        }
    }

    @Override
    protected void generate0() throws CertException, FileException {
        String caCerPath = CertPathUtil.getCaFolder() + File.separator + "ca.cer";
        // A missing CA certificate fails before anything is deleted, so an existing trust.cer
        // survives.
        if (!AAMFileUtil.exists(caCerPath)) {
            throw new FileException("ca.cer not exist");
        }

        // The current trust.cer is removed first so the copy below starts with no target file.
        AAMFileUtil.delete(SRC_SSL_PATH + File.separator + "trust.cer");
        AAMFileUtil.copyFile(CertPathUtil.getCaFolder() + File.separator + "ca.cer",
                SRC_SSL_PATH + File.separator + "trust.cer");
        // The manifest is saved only after the copy succeeds.
        saveManifest("trust.cer");
    }

    @Override
    protected void replace0() throws FileException, CertException {
        // Replacing is identical to generating: trust.cer is refreshed from the current ca.cer.
        generate0();
    }

    @Override
    protected void clearBackup0() throws FileException {
        AAMFileUtil.delete(BACKUP_SSL_PATH + File.separator + "trust.cer");
    }

    @Override
    protected Map<String, String> generateManifestMap() {
        Map<String, String> map = new HashMap<>();
        map.put("storeType", "X509");
        map.put("format", "PEM");
        return map;
    }

    @Override
    public void replaceCipher() throws CertException {}
}
