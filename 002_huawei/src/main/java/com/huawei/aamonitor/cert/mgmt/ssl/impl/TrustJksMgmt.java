/*
 * Manages the trust.jks keystore under SRC_SSL_PATH. backup0, clear0, revert0 and clearBackup0
 * copy or delete that file between the source and backup folders. generate0 runs the trust jks
 * shell command with the decoded CA key password and then records a manifest. The encryptedPwd
 * field links generate0 and replaceCipher to generateManifestMap, so it must be set before
 * saveManifest is called.
 */
package com.huawei.aamonitor.cert.mgmt.ssl.impl;

import com.huawei.aamonitor.cert.CertEncryptType;
import com.huawei.aamonitor.cert.constant.ContentFactory;
import com.huawei.aamonitor.cert.mgmt.ssl.AbstractSslMgmt;
import com.huawei.aamonitor.cert.util.ConfUtil;
import com.huawei.aamonitor.exception.CertException;
import com.huawei.aamonitor.exception.FileException;
import com.huawei.aamonitor.exception.PwdException;
import com.huawei.aamonitor.util.file.AAMFileUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * trust jks management
 *
 */
public class TrustJksMgmt extends AbstractSslMgmt {
    /**
     * trust jks encrypted password
     **/
    private String encryptedPwd;

    /**
     * Construct trust jks management.
     * @param type cert encrypt type.
     */
    public TrustJksMgmt(CertEncryptType type) {
        super("trust jks", ContentFactory.getContent(type).generateTrustJksCommand());
    }


    @Override
    protected void backup0() throws FileException {
        // Removes any earlier backup before copying, so the backup folder holds only the copy
        // taken now.
        AAMFileUtil.delete(BACKUP_SSL_PATH + File.separator + "trust.jks");
        AAMFileUtil.makeDirs(BACKUP_SSL_PATH);
        AAMFileUtil.copyFile(
                SRC_SSL_PATH + File.separator + "trust.jks",
                BACKUP_SSL_PATH + File.separator + "trust.jks"
        );
    }

    @Override
    protected void clear0() throws FileException {
        AAMFileUtil.delete(SRC_SSL_PATH + File.separator + "trust.jks");
    }

    @Override
    protected void revert0() throws FileException {
        AAMFileUtil.makeDirs(SRC_SSL_PATH);
        AAMFileUtil.copyFile(
                BACKUP_SSL_PATH + File.separator + "trust.jks",
                SRC_SSL_PATH + File.separator + "trust.jks"
        );
    }

    @Override
    protected void checkCertEmpty() throws FileException {
        // Fails with a FileException when trust.jks is already present; an absent file passes.
        if (AAMFileUtil.exists(SRC_SSL_PATH + File.separator + "trust.jks")) {
            throw new FileException("trust jks already exist");
        }
    }

    @Override
    protected void generate0() throws CertException, PwdException {
        // Kept in the field rather than a local because generateManifestMap returns it as
        // storePass.
        encryptedPwd = ConfUtil.getCAEncryptedPwd();
        char[] passwd = getDecodePwd(encryptedPwd);

        List<String> list = initShellInputParams();
        list.add(new String(passwd));
        // Wipes the decoded char array once its text has been added to the shell input list.
        Arrays.fill(passwd, '\0');

        String tmpExecFile = generateExecFile();
        generate(tmpExecFile, list);

        saveManifest("trust.jks");
    }

    @Override
    protected Map<String, String> generateManifestMap() {
        Map<String, String> manifestMap = new HashMap<>();
        manifestMap.put("storeType", "JKS");
        // Holds null until generate0 or replaceCipher has assigned encryptedPwd.
        manifestMap.put("storePass", encryptedPwd);
        return manifestMap;
    }

    @Override
    protected void replace0() throws CertException, PwdException {
        // Replacing reuses full generation because the replace flow in CertService has already
        // cleared the old file.
        generate0();
    }

    @Override
    protected void clearBackup0() throws FileException {
        AAMFileUtil.delete(BACKUP_SSL_PATH + File.separator + "trust.jks");
    }

    @Override
    public void replaceCipher() throws CertException {
        // Rewrites only the manifest, using the CA password read now; the keystore file is not
        // regenerated.
        encryptedPwd = ConfUtil.getCAEncryptedPwd();
        saveManifest("trust.jks");
    }
}
