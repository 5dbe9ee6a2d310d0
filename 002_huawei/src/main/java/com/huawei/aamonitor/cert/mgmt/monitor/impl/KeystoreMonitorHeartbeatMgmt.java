/*
 * Manages the heartbeat client keystore and truststore in the monitor keystore folder, in the same
 * way as the monitor client manager but with its own file names. generate0 turns the server's
 * PKCS12 file into clientCert.keystore and then runs the heartbeat generate or replace command.
 * backup0, revert0 and clearBackup0 move clientCert.keystore, trustCert.keystore and
 * aam.properties to and from the shared backup folder. There, the _heart suffix separates the
 * configuration copy from the client manager's.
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
 * 生成心跳客户端证书类
 */
public class KeystoreMonitorHeartbeatMgmt extends AbstractMonitorMgmt {
    /**
     * This suffix is distinct from the client manager's _client, so both aam.properties backups
     * can live side by side.
     */
    private static final String BACKUP_POSTFIX = "_heart";

    /**
     * 构造函数，初始化父类
     *
     * @param needReplace 是否是重新替换
     * @param type 使用的加密类型
     */
    public KeystoreMonitorHeartbeatMgmt(boolean needReplace, CertEncryptType type) {
        // needReplace chooses the heartbeat replace command over the generate command. The choice
        // is fixed for the life of the instance.
        super("monitor heartbeat keystore",
                needReplace ? ContentFactory.getContent(type).replaceMonitorHeartbeatKeystoreCommand()
                        : ContentFactory.getContent(type).generateMonitorHeartbeatKeystoreCommand());
    }

    /**
     * 备份心跳服务证书，先删除旧的备份再拷贝
     *
     * @throws FileException 文件异常
     */
    @Override
    protected void backup0() throws FileException {
        // Old copies are deleted before the new ones are written. The suffixed aam.properties is
        // not deleted here, so the copy below replaces it.
        AAMFileUtil.delete(BACKUP_KEYSTORE_PATH + File.separator + "clientCert.keystore");
        AAMFileUtil.delete(BACKUP_KEYSTORE_PATH + File.separator + "trustCert.keystore");
        // The backup folder is created if absent, because copying into it needs an existing
        // directory.
        AAMFileUtil.makeDirs(BACKUP_KEYSTORE_PATH);
        AAMFileUtil.copyFile(SRC_KEYSTORE_PATH + File.separator + "clientCert.keystore",
                BACKUP_KEYSTORE_PATH + File.separator + "clientCert.keystore");
        AAMFileUtil.copyFile(SRC_KEYSTORE_PATH + File.separator + "trustCert.keystore",
                BACKUP_KEYSTORE_PATH + File.separator + "trustCert.keystore");
        // For example, this stores aam.properties_heart, and revert0 later copies it back as
        // aam.properties.
        AAMFileUtil.copyFile(SRC_CONF_PATH + File.separator + "aam.properties",
                BACKUP_KEYSTORE_PATH + File.separator + "aam.properties" + BACKUP_POSTFIX);
    }

    /**
     * 检查心跳服务客户端证书是否已存在
     *
     * @throws FileException 文件异常
     */
    @Override
    protected void checkCertEmpty() throws FileException {
        // The checks run in order: an existing clientCert.keystore stops the run before
        // trustCert.keystore is looked at.
        if (AAMFileUtil.exists(SRC_KEYSTORE_PATH + File.separator + "clientCert.keystore")) {
            throw new FileException("monitor heartbeat keystore already exist");
        }
        if (AAMFileUtil.exists(SRC_KEYSTORE_PATH + File.separator + "trustCert.keystore")) {
            throw new FileException("monitor heartbeat trust keystore already exist");
        }
    }

    /**
     * 删除心跳服务证书
     *
     * @throws FileException 文件异常
     */
    @Override
    protected void clear0() throws FileException {
        // Backups and aam.properties are left alone, so revert0 can still restore after a clear.
        AAMFileUtil.delete(SRC_KEYSTORE_PATH + File.separator + "clientCert.keystore");
        AAMFileUtil.delete(SRC_KEYSTORE_PATH + File.separator + "trustCert.keystore");
    }

    /**
     * 将原证书状态回退，将备份目录中的文件复制过去
     *
     * @throws FileException 文件异常
     */
    @Override
    protected void revert0() throws FileException {
        // Restoring happens only when the backup folder exists. Otherwise the method returns
        // without a change or an error.
        if (AAMFileUtil.exists(BACKUP_KEYSTORE_PATH)) {
            AAMFileUtil.makeDirs(SRC_KEYSTORE_PATH);
            AAMFileUtil.copyFile(BACKUP_KEYSTORE_PATH + File.separator + "clientCert.keystore",
                    SRC_KEYSTORE_PATH + File.separator + "clientCert.keystore");
            AAMFileUtil.copyFile(BACKUP_KEYSTORE_PATH + File.separator + "trustCert.keystore",
                    SRC_KEYSTORE_PATH + File.separator + "trustCert.keystore");
            // This overwrites the live aam.properties with the heartbeat backup, replacing any
            // edits made since backup0.
            AAMFileUtil.copyFile(BACKUP_KEYSTORE_PATH + File.separator + "aam.properties" + BACKUP_POSTFIX,
                    SRC_CONF_PATH + File.separator + "aam.properties");
        }
    }

    /**
     * 执行命令生成心跳服务客户端证书
     *
     * @throws CertException 证书密钥服务异常
     * @throws PwdException 密码服务异常
     * @throws FileException 文件异常
     */
    @Override
    protected void generate0() throws CertException, PwdException, FileException {
        String tmpExecFile = generateExecFile();
        String p12EncryptedPwd = ConfUtil.getP12ExportEncryptedPwd();
        // The encrypted export password is decoded to a char array that opens server.p12 and
        // protects the new keystore.
        char[] decodeP12EncryptedPwd = getDecodePwd(p12EncryptedPwd);
        String caEncryptedPwd = ConfUtil.getCAEncryptedPwd();
        // The keystore folder is created before the conversion writes clientCert.keystore into it.
        AAMFileUtil.makeDirs(CertPathUtil.getMonitorKeystoreFolder());
        CertUtil.pKCS12ToJKS(CertPathUtil.getSslFolder() + File.separator + "server.p12",
                decodeP12EncryptedPwd,
                CertPathUtil.getMonitorKeystoreFolder() + File.separator + "clientCert.keystore",
                decodeP12EncryptedPwd);
        List<String> list = initShellInputParams();
        // Both plaintext arguments come from the same decoded array. They are turned into strings
        // before the array is zeroed below.
        Collections.addAll(list, new String[] {String.valueOf(decodeP12EncryptedPwd),
                String.valueOf(decodeP12EncryptedPwd), p12EncryptedPwd, caEncryptedPwd});
        //删除内存中缓存的p12的明文密码
        Arrays.fill(decodeP12EncryptedPwd, '\0');
        // The command runs after the array has been wiped, using only the prepared string list.
        generate(tmpExecFile, list);
    }

    /**
     * 重新生成替换心跳服务证书
     *
     * @throws CertException 证书密钥服务异常
     * @throws PwdException 密码服务异常
     * @throws FileException 文件异常
     */
    @Override
    protected void replace0() throws CertException, PwdException, FileException {
        // Replacing runs the whole generation again with the command chosen in the constructor.
        generate0();
    }

    /**
     * 删除备份文件和备份的aam.properties
     *
     * @throws FileException 文件异常
     */
    @Override
    protected void clearBackup0() throws FileException {
        // These deletions mirror backup0's three files and leave the live keystores untouched.
        AAMFileUtil.delete(BACKUP_KEYSTORE_PATH + File.separator + "clientCert.keystore");
        AAMFileUtil.delete(BACKUP_KEYSTORE_PATH + File.separator + "trustCert.keystore");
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
        String tmpExecFile = generateExecFile();
        String p12EncryptedPwd = ConfUtil.getP12ExportEncryptedPwd();
        String caEncryptedPwd = ConfUtil.getCAEncryptedPwd();
        List<String> list = initShellInputParams();
        // Only the encrypted export and CA passwords are passed. No plaintext password or keystore
        // conversion is needed to switch the cipher.
        Collections.addAll(list, new String[] {p12EncryptedPwd, caEncryptedPwd});
        generate(tmpExecFile, list);
    }
}
