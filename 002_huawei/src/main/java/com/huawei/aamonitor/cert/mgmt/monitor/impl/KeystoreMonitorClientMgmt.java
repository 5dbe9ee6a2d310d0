/*
 * Creates, backs up, restores and deletes the monitor service's client keystore and truststore.
 * generate0 converts the server's PKCS12 file into clientKeyStore.keystore using the decoded
 * export password, then runs the generation or replacement command with plain and encrypted
 * passwords. backup0 and revert0 copy the two keystores and aam.properties between the keystore
 * folder and the shared backup folder. They depend on the same file names and suffix, so changing
 * one side means changing the other. replaceCipher reruns the command with only the encrypted
 * passwords.
 */
package com.huawei.aamonitor.cert.mgmt.monitor.impl;

import com.huawei.aamonitor.cert.CertEncryptType;
import com.huawei.aamonitor.cert.constant.ContentFactory;
import com.huawei.aamonitor.cert.mgmt.monitor.AbstractMonitorMgmt;
import com.huawei.aamonitor.cert.util.CertPathUtil;
import com.huawei.aamonitor.cert.util.CertUtil;
import com.huawei.aamonitor.cert.util.ConfUtil;
import com.huawei.aamonitor.exception.CertException;
import com.huawei.aamonitor.exception.FileException;
import com.huawei.aamonitor.exception.PwdException;
import com.huawei.aamonitor.util.file.AAMFileUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 生成监控服务客户端证书类
 */
public class KeystoreMonitorClientMgmt extends AbstractMonitorMgmt {
    /**
     * This suffix keeps this class's aam.properties backup apart from the heartbeat one in the
     * shared backup folder.
     */
    private static final String BACKUP_POSTFIX = "_client";

    /**
     * 构造函数，初始化父类
     *
     * @param needReplace 是否是重新替换
     * @param type 使用的加密类型
     */
    public KeystoreMonitorClientMgmt(boolean needReplace, CertEncryptType type) {
        // needReplace picks the replace command instead of the generate command. The same instance
        // then serves both generate0 and replace0.
        super("monitor client keystore",
                needReplace ? ContentFactory.getContent(type).replaceMonitorKeystoreCommand()
                        : ContentFactory.getContent(type).generateMonitorKeystoreCommand());
    }

    /**
     * 备份监控服务证书，先删除旧的备份再拷贝
     *
     * @throws FileException 文件异常
     */
    @Override
    protected void backup0() throws FileException {
        // Stale backups are removed first so that every copy below writes a fresh file.
        AAMFileUtil.delete(BACKUP_KEYSTORE_PATH + File.separator + "clientKeyStore.keystore");
        AAMFileUtil.delete(BACKUP_KEYSTORE_PATH + File.separator + "clientTrustStore.keystore");
        AAMFileUtil.delete(BACKUP_KEYSTORE_PATH + File.separator + "aam.properties" + BACKUP_POSTFIX);
        // The backup folder may not exist yet on the first backup, so it is created before
        // copying.
        AAMFileUtil.makeDirs(BACKUP_KEYSTORE_PATH);
        AAMFileUtil.copyFile(SRC_KEYSTORE_PATH + File.separator + "clientKeyStore.keystore",
                BACKUP_KEYSTORE_PATH + File.separator + "clientKeyStore.keystore");
        AAMFileUtil.copyFile(SRC_KEYSTORE_PATH + File.separator + "clientTrustStore.keystore",
                BACKUP_KEYSTORE_PATH + File.separator + "clientTrustStore.keystore");
        // aam.properties is saved with the _client suffix, for example aam.properties_client,
        // which revert0 restores to its original name.
        AAMFileUtil.copyFile(
                SRC_CONF_PATH + File.separator + "aam.properties",
                BACKUP_KEYSTORE_PATH + File.separator + "aam.properties" + BACKUP_POSTFIX);
    }

    /**
     * 检查监控服务客户端证书是否已存在
     *
     * @throws FileException 文件异常
     */
    @Override
    protected void checkCertEmpty() throws FileException {
        // The keystore is checked before the truststore, so when both exist the message names the
        // keystore.
        if (AAMFileUtil.exists(SRC_KEYSTORE_PATH + File.separator + "clientKeyStore.keystore")) {
            throw new FileException("monitor client keystore already exist");
        }
        if (AAMFileUtil.exists(SRC_KEYSTORE_PATH + File.separator + "clientTrustStore.keystore")) {
            throw new FileException("monitor trust keystore already exist");
        }
    }

    /**
     * 删除监控服务证书
     *
     * @throws FileException 文件异常
     */
    @Override
    protected void clear0() throws FileException {
        // Only the live keystores are deleted. Backups and aam.properties stay in place.
        AAMFileUtil.delete(SRC_KEYSTORE_PATH + File.separator + "clientKeyStore.keystore");
        AAMFileUtil.delete(SRC_KEYSTORE_PATH + File.separator + "clientTrustStore.keystore");
    }

    /**
     * 将原证书状态回退，拷贝备份目录中的文件和aam.properties
     *
     * @throws FileException 文件异常
     */
    @Override
    protected void revert0() throws FileException {
        // With no backup folder, nothing is restored and no exception is raised.
        if (AAMFileUtil.exists(BACKUP_KEYSTORE_PATH)) {
            // The keystore folder may have been removed by clear0, so it is recreated before
            // copying back.
            AAMFileUtil.makeDirs(SRC_KEYSTORE_PATH);
            AAMFileUtil.copyFile(BACKUP_KEYSTORE_PATH + File.separator + "clientKeyStore.keystore",
                    SRC_KEYSTORE_PATH + File.separator + "clientKeyStore.keystore");
            AAMFileUtil.copyFile(BACKUP_KEYSTORE_PATH + File.separator + "clientTrustStore.keystore",
                    SRC_KEYSTORE_PATH + File.separator + "clientTrustStore.keystore");
            // This overwrites the live configuration with the copy taken in backup0.
            AAMFileUtil.copyFile(BACKUP_KEYSTORE_PATH + File.separator + "aam.properties" + BACKUP_POSTFIX,
                    SRC_CONF_PATH + File.separator + "aam.properties");
        }
    }

    /**
     * 执行命令生成客户端证书
     *
     * @throws CertException 证书密钥服务异常
     * @throws PwdException 密码服务异常
     * @throws FileException 文件异常
     */
    @Override
    protected void generate0() throws CertException, PwdException, FileException {
        String tmpExecFile = generateExecFile();
        // The encrypted export password is kept for the command arguments. Its decoded form is
        // needed by the keystore conversion below.
        String p12EncryptedPwd = ConfUtil.getP12ExportEncryptedPwd();
        char[] decodeP12EncryptedPwd = getDecodePwd(p12EncryptedPwd);
        String caEncryptedPwd = ConfUtil.getCAEncryptedPwd();
        // The target folder must exist before pKCS12ToJKS writes clientKeyStore.keystore into it.
        // The decoded password is used both to open server.p12 and to protect the new keystore.
        AAMFileUtil.makeDirs(CertPathUtil.getMonitorKeystoreFolder());
        /* 由服务端p12证书转换出客户端keystore */
        CertUtil.pKCS12ToJKS(CertPathUtil.getSslFolder() + File.separator + "server.p12",
                decodeP12EncryptedPwd,
                CertPathUtil.getMonitorKeystoreFolder() + File.separator + "clientKeyStore.keystore",
                decodeP12EncryptedPwd);
        List<String> list = initShellInputParams();
        // There are four arguments after the shared ones: two plaintext copies of the export
        // password, then the encrypted export password and the encrypted CA password.
        // String.valueOf copies the chars, so the strings are built before the array is zeroed.
        Collections.addAll(list, new String[] {String.valueOf(decodeP12EncryptedPwd),
                String.valueOf(getDecodePwd(p12EncryptedPwd)), p12EncryptedPwd, caEncryptedPwd});
        //删除内存中缓存的p12的明文密码
        Arrays.fill(decodeP12EncryptedPwd, '\0');
        // The command runs only after the plaintext array has been cleared. It uses the string
        // arguments, not the array.
        generate(tmpExecFile, list);
    }

    /**
     * 重新生成替换监控服务证书
     *
     * @throws CertException 证书密钥服务异常
     * @throws PwdException 密码服务异常
     * @throws FileException 文件异常
     */
    @Override
    public void replace0() throws CertException, PwdException, FileException {
        // Replacing repeats full generation. The constructor's needReplace has already chosen
        // which command generateExecFile provides.
        generate0();
    }

    /**
     * 删除备份文件和备份的aam.properties
     *
     * @throws FileException 文件异常
     */
    @Override
    protected void clearBackup0() throws FileException {
        // The files removed here match those written by backup0, including the suffixed
        // aam.properties.
        AAMFileUtil.delete(BACKUP_KEYSTORE_PATH + File.separator + "clientKeyStore.keystore");
        AAMFileUtil.delete(BACKUP_KEYSTORE_PATH + File.separator + "clientTrustStore.keystore");
        AAMFileUtil.delete(BACKUP_KEYSTORE_PATH + File.separator + "aam.properties" + BACKUP_POSTFIX);
    }

    // 此证书不保存manifest文件
    @Override
    protected void saveManifest(String manifestFileName) {
    }

    /**
     * 更换密码方案
     *
     * @throws CertException 证书密钥服务异常
     */
    @Override
    public void replaceCipher() throws CertException {
        // The command gets only the encrypted export and CA passwords. Nothing is decoded here and
        // server.p12 is not converted.
        String tmpExecFile = generateExecFile();
        String p12EncryptedPwd = ConfUtil.getP12ExportEncryptedPwd();
        String caEncryptedPwd = ConfUtil.getCAEncryptedPwd();
        List<String> list = initShellInputParams();
        Collections.addAll(list, new String[] {p12EncryptedPwd, caEncryptedPwd});
        generate(tmpExecFile, list);
    }
}
