/*
 * Manages the server key file server_key.pem together with its companion cert_pwd file in the SSL
 * folder. Generation encodes the given password and runs the key command with the fixed length
 * value, the plain password and its encoded form. It then saves a manifest entry whose keyPass is
 * that encoded password, with PKCS1 and PEM. replaceCipher re-encodes the same password, rewrites
 * cert_pwd and refreshes the manifest without running the command. Backup, revert, clear and
 * clearBackup treat both files as a pair.
 */
package com.huawei.aamonitor.cert.mgmt.ssl.impl;

import com.huawei.aamonitor.cert.CertEncryptType;
import com.huawei.aamonitor.cert.constant.ContentFactory;
import com.huawei.aamonitor.cert.mgmt.ssl.AbstractSslMgmt;
import com.huawei.aamonitor.exception.CertException;
import com.huawei.aamonitor.exception.FileException;
import com.huawei.aamonitor.exception.PwdException;
import com.huawei.aamonitor.util.ExceptionStackLogger;
import com.huawei.aamonitor.util.PwdUtil;
import com.huawei.aamonitor.util.file.AAMFileUtil;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 服务端密钥管理类
 *
 */
public class ServerKeyMgmt extends AbstractSslMgmt {

    /**
     * Kept for the object's lifetime because generate0 and replaceCipher both encode it again. It
     * is null when the char[] constructor receives null, and pwd.toCharArray() then throws
     * NullPointerException.
     */
    private final String pwd;

    /**
     * Null until generate0 or replaceCipher sets it. generateManifestMap reads it, so the
     * manifest's keyPass always reflects the latest encoding.
     */
    private String encryptedPwd;

    /**
     * Set to 3072 in the constructor and passed as the first command argument.
     */
    private final int pwdLen;


    /**
     * 构造函数
     *
     * @param pwd pwd
     * @param type 加密类型
     * @throws PwdException password异常信息
     */
    public ServerKeyMgmt(char[] pwd, CertEncryptType type) throws PwdException {
        // This path never validates the password: needCheckPwd is false.
        this(pwd == null ? null : new String(pwd), false, type);
    }

    /**
     * 构造函数
     *
     * @param pwd pwd
     * @param needCheckPwd 是否验证密码
     * @param type 加密类型
     * @throws PwdException password异常信息
     */
    public ServerKeyMgmt(String pwd, boolean needCheckPwd, CertEncryptType type) throws PwdException {
        super("server key", ContentFactory.getContent(type).generateServerKeyCommand());
        if (needCheckPwd) {
            // Validation runs only when requested. Any PwdException it raises leaves the
            // constructor before pwd is stored.
            new PwdUtil(pwd).checkValid();
        }
        this.pwd = pwd;
        pwdLen = 3072;
    }


    @Override
    protected void backup0() throws FileException {
        // Both old backup copies are removed first, so the backup pair always comes from the same
        // run.
        AAMFileUtil.delete(BACKUP_SSL_PATH + File.separator + "server_key.pem");
        AAMFileUtil.delete(BACKUP_SSL_PATH + File.separator + "cert_pwd");

        AAMFileUtil.makeDirs(BACKUP_SSL_PATH);
        AAMFileUtil.copyFile(SRC_SSL_PATH + File.separator + "server_key.pem",
                BACKUP_SSL_PATH + File.separator + "server_key.pem");
        AAMFileUtil.copyFile(SRC_SSL_PATH + File.separator + "cert_pwd",
                BACKUP_SSL_PATH + File.separator + "cert_pwd");
    }

    @Override
    protected void checkCertEmpty() throws FileException {
        // Either file blocks generation. server_key.pem is checked first, so its message is the
        // one raised when both exist.
        if (AAMFileUtil.exists(SRC_SSL_PATH + File.separator + "server_key.pem")) {
            throw new FileException("server key already exist");
        }
        if (AAMFileUtil.exists(SRC_SSL_PATH + File.separator + "cert_pwd")) {
            throw new FileException("cert pwd already exist");
        }
    }

    @Override
    protected void clear0() throws FileException {
        AAMFileUtil.delete(SRC_SSL_PATH + File.separator + "server_key.pem");
        AAMFileUtil.delete(SRC_SSL_PATH + File.separator + "cert_pwd");
    }

    @Override
    protected void revert0() throws FileException {
        // Each file is restored separately. A missing backup of one file leaves that file's
        // current copy untouched.
        if (AAMFileUtil.exists(BACKUP_SSL_PATH + File.separator + "server_key.pem")) {
            AAMFileUtil.delete(SRC_SSL_PATH + File.separator + "server_key.pem");
            AAMFileUtil.copyFile(BACKUP_SSL_PATH + File.separator + "server_key.pem",
                    SRC_SSL_PATH + File.separator + "server_key.pem");
        }
        if (AAMFileUtil.exists(BACKUP_SSL_PATH + File.separator + "cert_pwd")) {
            AAMFileUtil.delete(SRC_SSL_PATH + File.separator + "cert_pwd");
            AAMFileUtil.copyFile(BACKUP_SSL_PATH + File.separator + "cert_pwd",
                    SRC_SSL_PATH + File.separator + "cert_pwd");
        }

    }

    @Override
    protected void generate0() throws CertException, PwdException {
        String tmpExecFile = generateExecFile();

        // Encoding happens before the command so both forms can be passed. The field is then set
        // for generateManifestMap when saveManifest runs.
        encryptedPwd = getEncodePwd(pwd.toCharArray());

        List<String> list = initShellInputParams();
        // Order after the initial shell parameters: length value, plain password, encoded
        // password.
        Collections.addAll(list, String.valueOf(pwdLen), pwd, encryptedPwd);

        generate(tmpExecFile, list);
        saveManifest("server_key.pem");
    }

    @Override
    protected Map<String, String> generateManifestMap() {
        Map<String, String> serverKeyManifestMap = new HashMap<>();
        serverKeyManifestMap.put("keyPass", encryptedPwd);
        serverKeyManifestMap.put("storeType", "PKCS1");
        serverKeyManifestMap.put("format", "PEM");

        return serverKeyManifestMap;
    }

    @Override
    protected void replace0() throws CertException, PwdException {
        generate0();
    }

    @Override
    protected void clearBackup0() throws FileException {
        AAMFileUtil.delete(BACKUP_SSL_PATH + File.separator + "server_key.pem");
        AAMFileUtil.delete(BACKUP_SSL_PATH + File.separator + "cert_pwd");
    }

    @Override
    public void replaceCipher() throws CertException {
        try {
            // The field is overwritten before writing, so cert_pwd and the manifest saved below
            // hold the same encoded value. File and password failures are wrapped in a
            // CertException with the call stack text.
            encryptedPwd = getEncodePwd(pwd.toCharArray());
            AAMFileUtil.writeStringToFile(SRC_SSL_PATH, "cert_pwd", encryptedPwd);
        } catch (FileException | PwdException e) {
            throw new CertException("failed to save cert_pwd", ExceptionStackLogger.getCallStack(e));
        }
        saveManifest("server_key.pem");
    }
}
