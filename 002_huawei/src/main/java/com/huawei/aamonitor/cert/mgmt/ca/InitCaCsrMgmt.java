/*
 * Creates a certificate signing request for the CA by running the CSR script with the decrypted CA
 * password and subject fields. Unlike the certificate variant, it writes no manifest entry:
 * generateManifestMap is empty and generate0 never calls saveManifest. generate refuses to run
 * when ca.csr exists, and clear deletes it.
 */
package com.huawei.aamonitor.cert.mgmt.ca;

import com.huawei.aamonitor.cert.CertEncryptType;
import com.huawei.aamonitor.cert.constant.ContentFactory;
import com.huawei.aamonitor.cert.entity.CaCertData;
import com.huawei.aamonitor.cert.util.ConfUtil;
import com.huawei.aamonitor.exception.CertException;
import com.huawei.aamonitor.exception.FileException;
import com.huawei.aamonitor.exception.PwdException;
import com.huawei.aamonitor.util.StringUtils;
import com.huawei.aamonitor.util.file.AAMFileUtil;
import com.huawei.aamonitor.util.log.LogbackUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;

/**
 * InitCa Csr Mgmt
 *
 */
public class InitCaCsrMgmt extends AbstractInitCaMgmt {
    private static final Logger LOG = LogbackUtil.getInstance();

    public InitCaCsrMgmt(CertEncryptType certEncryptType) {
        super("ca csr", ContentFactory.getContent(certEncryptType).generateCaCsrCommand());
    }

    @Override
    protected Map<String, String> generateManifestMap() {
        // The empty map makes the inherited saveManifest return without writing.
        return Collections.emptyMap();
    }

    @Override
    protected void generate0() throws CertException, PwdException {
        // A freshly constructed CaCertData is read, and each field falls back to the fixed default
        // below when StringUtils.getOrDefault does not accept the value.
        CaCertData caCertData = new CaCertData();
        String encryptedPwd = ConfUtil.getCAEncryptedPwd();
        char[] passwd = getDecodePwd(encryptedPwd);

        // Subject fields in the order country, province, city, company, product and name, i.e. C,
        // ST, L, O, OU, CN.
        String realC = StringUtils.getOrDefault(caCertData.getCountry(), "CN");
        String realSt = StringUtils.getOrDefault(caCertData.getProvince(), "GuangDong");
        String realL = StringUtils.getOrDefault(caCertData.getCity(), "ShenZhen");
        String realO = StringUtils.getOrDefault(caCertData.getCompany(), "Sample Company Ltd");
        String realOu = StringUtils.getOrDefault(caCertData.getProduct(), "Sample Department");
        String realCN = StringUtils.getOrDefault(caCertData.getCertName(), "OSS3.0 CA");
        List<String> list = initShellInputParams();
        // Script inputs are ETCD root, monitor root, password, then C, ST, L, O, OU and CN. This
        // order must stay aligned with the script.
        Collections.addAll(list, String.valueOf(passwd), realC, realSt, realL, realO, realOu, realCN);
        // The char array is cleared right after String.valueOf has copied it into the list.
        Arrays.fill(passwd, '\0');
        // The temporary script is created only after all inputs are ready.
        String tmpExecFile = generateExecFile();
        generate(tmpExecFile, list);
    }

    @Override
    protected void checkCertEmpty() throws FileException {
        // generate() calls this first, so an existing CSR blocks a new one until clear removes it.
        if (AAMFileUtil.exists(ETCD_CA_CSR)) {
            LOG.error("File {} already exist", ETCD_CA_CSR);
            throw new FileException("ca csr already exist");
        }
    }

    @Override
    protected void clear0() throws FileException {
        LOG.info("Begin to clear file {}", ETCD_CA_CSR);
        AAMFileUtil.delete(ETCD_CA_CSR);
    }
}
