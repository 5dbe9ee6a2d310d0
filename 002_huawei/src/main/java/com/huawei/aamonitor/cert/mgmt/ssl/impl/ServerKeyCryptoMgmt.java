/*
 * Produces the encrypted server key file server_key_crypto.pem. generate0 runs the crypto-key
 * command with the decoded SSL password. It then reads server_key_uncrypto.pem from the SSL
 * folder, encrypts that text with ArbEncryption, writes the result as server_key_crypto.pem and
 * deletes the unencrypted file. Backup, revert, clear and clearBackup cover only the encrypted
 * file. generateManifestMap returns an empty map, and no manifest entry is saved.
 */
package com.huawei.aamonitor.cert.mgmt.ssl.impl;

import com.huawei.aamonitor.cert.CertEncryptType;
import com.huawei.aamonitor.cert.constant.ContentFactory;
import com.huawei.aamonitor.cert.mgmt.ssl.AbstractSslMgmt;
import com.huawei.aamonitor.cert.util.ConfUtil;
import com.huawei.aamonitor.exception.CertException;
import com.huawei.aamonitor.exception.FileException;
import com.huawei.aamonitor.exception.PwdException;
import com.huawei.aamonitor.util.encryption.ArbEncryption;
import com.huawei.aamonitor.util.file.AAMFileUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 服务端密钥加密
 *
 */
public class ServerKeyCryptoMgmt extends AbstractSslMgmt {


    /**
     * 构造函数
     *
     * @param type 加密类型
     */
    public ServerKeyCryptoMgmt(CertEncryptType type) {
        // Only the encryption type varies the command; this manager keeps no state of its own.
        super("server crypto key", ContentFactory.getContent(type).generateServerKeyCryptoCommand());
    }

    @Override
    protected Map<String, String> generateManifestMap() {
        return Collections.emptyMap();
    }

    @Override
    protected void generate0() throws CertException, PwdException, FileException {
        String tmpExecFile = generateExecFile();

        List<String> list = initShellInputParams();
        char[] decryptedPwd = getDecodePwd(ConfUtil.getSSLEncryptedPwd());
        // The password array is blanked right after its String copy is queued, before the command
        // runs.
        list.add(String.valueOf(decryptedPwd));
        Arrays.fill(decryptedPwd, '\0');

        generate(tmpExecFile, list);
        String serverKeyContent = AAMFileUtil
            .getFileContent(SRC_SSL_PATH + File.separator + "server_key_uncrypto.pem");
        String encryptedContent = ArbEncryption.getInstance().encrypt(serverKeyContent.toCharArray());
        AAMFileUtil.writeStringToFile(SRC_SSL_PATH, "server_key_crypto.pem", encryptedContent);
        // The unencrypted file is deleted only after the encrypted file has been written. If
        // reading, encrypting or writing throws, it stays in place.
        AAMFileUtil.delete(SRC_SSL_PATH + File.separator + "server_key_uncrypto.pem");
    }

    @Override
    protected void backup0() throws FileException {
        AAMFileUtil.makeDirs(BACKUP_SSL_PATH);
        AAMFileUtil.copyFile(SRC_SSL_PATH + File.separator + "server_key_crypto.pem",
                BACKUP_SSL_PATH + File.separator + "server_key_crypto.pem");
    }

    @Override
    protected void checkCertEmpty() throws FileException {
        if (AAMFileUtil.exists(SRC_SSL_PATH + File.separator + "server_key_crypto.pem")) {
            throw new FileException("server crypto key already exist");
        }
    }

    @Override
    protected void clear0() throws FileException {
        AAMFileUtil.delete(SRC_SSL_PATH + File.separator + "server_key_crypto.pem");
    }

    @Override
    protected void revert0() throws FileException {
        // Revert creates the SSL folder if needed and copies without checking that a backup
        // exists.
        AAMFileUtil.makeDirs(SRC_SSL_PATH);
        AAMFileUtil.copyFile(BACKUP_SSL_PATH + File.separator + "server_key_crypto.pem",
                SRC_SSL_PATH + File.separator + "server_key_crypto.pem");
    }

    @Override
    protected void clearBackup0() throws FileException {
        AAMFileUtil.delete(BACKUP_SSL_PATH + File.separator + "server_key_crypto.pem");
    }

    @Override
    protected void replace0() throws PwdException, FileException, CertException {
        // Replacing reruns the whole generate, encrypt and delete sequence.
        generate0();
    }

    @Override
    public void replaceCipher() {}
}
