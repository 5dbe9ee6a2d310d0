/*
 * Manages server.cer in the SSL folder. Generation runs the server certificate command with the
 * decoded CA password, the stored address and a validity window. It then saves an X509/PEM
 * manifest entry under "server.cer". Backup, revert, clear and clearBackup copy or delete that one
 * file between the SSL and backup folders. Replacing is a full regeneration, and replaceCipher
 * does nothing.
 */
package com.huawei.aamonitor.cert.mgmt.ssl.impl;

import com.huawei.aamonitor.cert.CertEncryptType;
import com.huawei.aamonitor.cert.constant.CertConstant;
import com.huawei.aamonitor.cert.constant.ContentFactory;
import com.huawei.aamonitor.cert.mgmt.ssl.AbstractSslMgmt;
import com.huawei.aamonitor.cert.util.ConfUtil;
import com.huawei.aamonitor.exception.CertException;
import com.huawei.aamonitor.exception.FileException;
import com.huawei.aamonitor.exception.PwdException;
import com.huawei.aamonitor.util.TimeUtils;
import com.huawei.aamonitor.util.file.AAMFileUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 服务端证书信息管理类
 *
 */
public class ServerCertMgmt extends AbstractSslMgmt {
    /**
     * Passed to the command as given. Unlike ServerCsrMgmt, the constructor does not check that
     * the address belongs to this node.
     */
    private final String ip;


    /**
     * 构造函数
     *
     * @param ip ip
     * @param type 加密类型
     */
    public ServerCertMgmt(String ip, CertEncryptType type) {
        super("server cer", ContentFactory.getContent(type).generateServerCerCommand());
        this.ip = ip;
    }



    @Override
    protected void backup0() throws FileException {
        // The previous backup copy is removed first, so the copy below starts with no target file.
        AAMFileUtil.delete(BACKUP_SSL_PATH + File.separator + "server.cer");
        AAMFileUtil.makeDirs(BACKUP_SSL_PATH);
        AAMFileUtil.copyFile(SRC_SSL_PATH + File.separator + "server.cer",
                BACKUP_SSL_PATH + File.separator + "server.cer");
    }

    @Override
    protected void checkCertEmpty() throws FileException {
        if (AAMFileUtil.exists(SRC_SSL_PATH + File.separator + "server.cer")) {
            throw new FileException("server cer already exist");
        }
    }

    @Override
    protected void clear0() throws FileException {
        AAMFileUtil.delete(SRC_SSL_PATH + File.separator + "server.cer");
    }

    @Override
    protected void revert0() throws FileException {
        // Revert acts only when a backup copy exists. Without one, the current server.cer is left
        // as it is.
        if (AAMFileUtil.exists(BACKUP_SSL_PATH + File.separator + "server.cer")) {
            AAMFileUtil.delete(SRC_SSL_PATH + File.separator + "server.cer");
            AAMFileUtil.copyFile(BACKUP_SSL_PATH + File.separator + "server.cer",
                    SRC_SSL_PATH + File.separator + "server.cer");
        }
    }

    /**
     * 生成cer文件
     *
     * @throws CertException cert异常信息对象
     * @throws PwdException password异常信息对象
     */
    @Override
    protected void generate0() throws CertException, PwdException {
        String tmpExecFile = generateExecFile();

        List<String> list = initShellInputParams();
        char[] caPwd = getDecodePwd(ConfUtil.getCAEncryptedPwd());
        // One timestamp serves as the base for both ends of the window. Each resulting date has
        // "000000Z" appended as its time part.
        long now = System.currentTimeMillis();
        // 有效期起始时间 10天之前
        String startTime = TimeUtils.utcTime2ShortDateFormat(now, CertConstant.TEN_DAY_BEFORE) + "000000Z";
        // 有效期结束时间 3640天之后
        String endTime = TimeUtils.utcTime2ShortDateFormat(now, 3640) + "000000Z";
        // The values are appended in this order after the initial shell parameters: CA password,
        // address, start time, end time.
        Collections.addAll(list, String.valueOf(caPwd), ip, startTime, endTime);

        generate(tmpExecFile, list);
        // The decoded CA password array is blanked once the command has run.
        Arrays.fill(caPwd, '\0');

        // The manifest is written only after generate returns, so a failed generation leaves no
        // new manifest entry.
        saveManifest("server.cer");
    }

    @Override
    protected Map<String, String> generateManifestMap() {
        Map<String, String> serverKeyManifestMap = new HashMap<>();
        serverKeyManifestMap.put("storeType", "X509");
        serverKeyManifestMap.put("format", "PEM");
        return serverKeyManifestMap;
    }

    @Override
    protected void replace0() throws CertException, PwdException {
        generate0();
    }

    @Override
    protected void clearBackup0() throws FileException {
        AAMFileUtil.delete(BACKUP_SSL_PATH + File.separator + "server.cer");
    }

    @Override
    public void replaceCipher() {}
}
