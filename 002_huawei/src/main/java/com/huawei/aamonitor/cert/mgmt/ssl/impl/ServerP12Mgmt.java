/*
 * Manages the server.p12 store. Generation reads the encoded SSL password from configuration and
 * runs the P12 command with its decoded form. It then saves a PKCS12 manifest entry whose keyPass
 * and storePass are both that encoded value. replaceCipher re-reads the encoded password and
 * refreshes the manifest without running the command. Backup, revert, clear and clearBackup copy
 * or delete the single file.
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 服务端p12证书文件管理类
 *
 */
public class ServerP12Mgmt extends AbstractSslMgmt {
    /**
     * Holds the encoded password as read from configuration, not the decoded one. It is null until
     * generate0 or replaceCipher sets it, and generateManifestMap reads it.
     */
    private String serverKeyEncryptedPwd;


    /**
     * 构造函数
     *
     * @param type 加密类型
     */
    public ServerP12Mgmt(CertEncryptType type) {
        super("server p12", ContentFactory.getContent(type).generateServerP12Command());
    }

    @Override
    protected void backup0() throws FileException {
        // The old backup copy is removed first so the copy starts with no target file.
        AAMFileUtil.delete(BACKUP_SSL_PATH + File.separator + "server.p12");

        AAMFileUtil.makeDirs(BACKUP_SSL_PATH);
        AAMFileUtil.copyFile(SRC_SSL_PATH + File.separator + "server.p12",
                BACKUP_SSL_PATH + File.separator + "server.p12");
    }

    @Override
    protected void clear0() throws FileException {
        AAMFileUtil.delete(SRC_SSL_PATH + File.separator + "server.p12");
    }

    @Override
    protected void revert0() throws FileException {
        // Revert creates the SSL folder if needed and copies without checking that a backup
        // exists.
        AAMFileUtil.makeDirs(SRC_SSL_PATH);
        AAMFileUtil.copyFile(BACKUP_SSL_PATH + File.separator + "server.p12",
                SRC_SSL_PATH + File.separator + "server.p12");
    }

    @Override
    protected void checkCertEmpty() throws FileException {
        if (AAMFileUtil.exists(SRC_SSL_PATH + File.separator + "server.p12")) {
            throw new FileException("server p12 already exist");
        }
    }

    @Override
    protected void generate0() throws CertException, PwdException {
        String tmpExecFile = generateExecFile();

        List<String> list = initShellInputParams();
        // Only the decoded copy goes to the command. The encoded form stays in the field for the
        // manifest written after generation.
        serverKeyEncryptedPwd = ConfUtil.getSSLEncryptedPwd();
        Collections.addAll(list, new String(getDecodePwd(serverKeyEncryptedPwd)));

        generate(tmpExecFile, list);
        saveManifest("server.p12");
    }

    @Override
    protected void replace0() throws CertException, PwdException {
        generate0();
    }

    @Override
    protected void clearBackup0() throws FileException {
        AAMFileUtil.delete(BACKUP_SSL_PATH + File.separator + "server.p12");
    }

    @Override
    protected Map<String, String> generateManifestMap() {
        Map<String, String> serverKeyManifestMap = new HashMap<>();
        // The same encoded value is used for both keyPass and storePass.
        serverKeyManifestMap.put("keyPass", serverKeyEncryptedPwd);
        serverKeyManifestMap.put("storeType", "PKCS12");
        serverKeyManifestMap.put("storePass", serverKeyEncryptedPwd);
        return serverKeyManifestMap;
    }

    @Override
    public void replaceCipher() throws CertException {
        // Picks up whatever encoded password the configuration now holds and rewrites the
        // manifest. server.p12 itself is not regenerated.
        serverKeyEncryptedPwd = ConfUtil.getSSLEncryptedPwd();
        saveManifest("server.p12");
    }
}
