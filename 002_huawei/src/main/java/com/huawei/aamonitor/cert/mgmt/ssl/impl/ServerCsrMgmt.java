/*
 * Manages the server certificate request file server.csr. The constructor accepts only an address
 * that belongs to this node. Generation fills the subject fields from a new ServerCerData, using a
 * fixed fallback for each field with no value. It then runs the CSR command with the decoded SSL
 * password, the address and those fields. No manifest entry is produced: generateManifestMap
 * returns an empty map and generate0 never calls saveManifest. Backup and revert copy the single
 * file, creating the target folder first.
 */
package com.huawei.aamonitor.cert.mgmt.ssl.impl;

import com.huawei.aamonitor.cert.CertEncryptType;
import com.huawei.aamonitor.cert.constant.ContentFactory;
import com.huawei.aamonitor.cert.entity.ServerCerData;
import com.huawei.aamonitor.cert.mgmt.ssl.AbstractSslMgmt;
import com.huawei.aamonitor.cert.util.ConfUtil;
import com.huawei.aamonitor.exception.CertException;
import com.huawei.aamonitor.exception.FileException;
import com.huawei.aamonitor.exception.PwdException;
import com.huawei.aamonitor.util.NetworkAddressUtil;
import com.huawei.aamonitor.util.StringUtils;
import com.huawei.aamonitor.util.file.AAMFileUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 服务端证书请求管理类
 *
 */
public class ServerCsrMgmt extends AbstractSslMgmt {
    private final String ip;

    /**
     * 构造函数
     *
     * @param ip ip
     * @param type 加密类型
     * @throws CertException cert异常信息对象
     */
    public ServerCsrMgmt(String ip, CertEncryptType type) throws CertException {
        super("server csr", ContentFactory.getContent(type).generateServerCsrCommand());
        // The check runs after the superclass constructor. A foreign address therefore makes the
        // constructor throw, and no manager is returned for it.
        if (!NetworkAddressUtil.isMyNodeIp(ip)) {
            throw new CertException(ip + " is not my ip");
        }
        this.ip = ip;
    }

    @Override
    protected void backup0() throws FileException {
        // Unlike ServerCertMgmt, any existing backup copy is not deleted before copying.
        AAMFileUtil.makeDirs(BACKUP_SSL_PATH);
        AAMFileUtil.copyFile(SRC_SSL_PATH + File.separator + "server.csr",
                BACKUP_SSL_PATH + File.separator + "server.csr");
    }

    @Override
    protected void checkCertEmpty() throws FileException {
        if (AAMFileUtil.exists(SRC_SSL_PATH + File.separator + "server.csr")) {
            throw new FileException("server csr already exist");
        }
    }

    @Override
    protected Map<String, String> generateManifestMap() {
        return Collections.emptyMap();
    }

    @Override
    protected void clear0() throws FileException {
        AAMFileUtil.delete(SRC_SSL_PATH + File.separator + "server.csr");
    }

    @Override
    protected void revert0() throws FileException {
        // Unlike ServerCertMgmt, revert does not first check that a backup copy exists.
        AAMFileUtil.makeDirs(SRC_SSL_PATH);
        AAMFileUtil.copyFile(BACKUP_SSL_PATH + File.separator + "server.csr",
                SRC_SSL_PATH + File.separator + "server.csr");
    }

    @Override
    public void generate0() throws CertException, PwdException {
        // 得到服务端证书信息
        ServerCerData serverCerData = new ServerCerData();
        // 得到加密后的密码
        String encryptedPwd = ConfUtil.getSSLEncryptedPwd();
        char[] passwd = getDecodePwd(encryptedPwd);

        // Each field falls back when the getter gives no value; for example, a missing country
        // becomes "CN".
        String realC = StringUtils.getOrDefault(serverCerData.getCountry(), "CN");
        String realSt = StringUtils.getOrDefault(serverCerData.getProvince(), "GuangDong");
        String realL = StringUtils.getOrDefault(serverCerData.getCity(), "ShenZhen");
        String realO = StringUtils.getOrDefault(serverCerData.getCompany(), "Example Corp");
        String realOu = StringUtils.getOrDefault(serverCerData.getProduct(), "Example Product Dept");
        String realLan = StringUtils.getOrDefault(serverCerData.getLau(), "cn-global-1");

        List<String> list = initShellInputParams();
        // Order after the initial shell parameters: password, address, country, province, city,
        // organisation, unit, then the last field.
        Collections.addAll(list, new String(passwd), ip,
                realC, realSt, realL, realO, realOu, realLan);
        // The decoded password array is blanked as soon as its String copy is in the list.
        Arrays.fill(passwd, '\0');

        String tmpExecFile = generateExecFile();
        // Here the exec file is created after the parameters are assembled; the result of generate
        // is not followed by a manifest save.
        generate(tmpExecFile, list);
    }

    @Override
    protected void replace0() throws CertException, PwdException {
        generate0();
    }

    @Override
    protected void clearBackup0() throws FileException {
        AAMFileUtil.delete(BACKUP_SSL_PATH + File.separator + "server.csr");
    }

    @Override
    public void replaceCipher() {}
}
