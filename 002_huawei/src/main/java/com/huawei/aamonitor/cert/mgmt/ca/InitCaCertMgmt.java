/*
 * Creates the CA certificate in the CA folder by running the CA-certificate script with the
 * decrypted CA password and a validity window. It then records ca.cer as PEM/X509 in the CA
 * manifest. generate refuses to run when ca.cer already exists, and clear deletes it.
 */
package com.huawei.aamonitor.cert.mgmt.ca;

import com.huawei.aamonitor.cert.CertEncryptType;
import com.huawei.aamonitor.cert.constant.CertConstant;
import com.huawei.aamonitor.cert.constant.ContentFactory;
import com.huawei.aamonitor.cert.util.ConfUtil;
import com.huawei.aamonitor.exception.CertException;
import com.huawei.aamonitor.exception.FileException;
import com.huawei.aamonitor.exception.PwdException;
import com.huawei.aamonitor.util.TimeUtils;
import com.huawei.aamonitor.util.file.AAMFileUtil;
import com.huawei.aamonitor.util.log.LogbackUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;

/**
 * InitCaCert Mgmt
 *
 */
public class InitCaCertMgmt extends AbstractInitCaMgmt {
    private static final Logger LOG = LogbackUtil.getInstance();

    /**
     * 构造函数
     *
     * @param certEncryptType 证书校验算法
     */
    public InitCaCertMgmt(CertEncryptType certEncryptType) {
        super("ca cer", ContentFactory.getContent(certEncryptType).generateCaCerCommand());
    }

    @Override
    protected Map<String, String> generateManifestMap() {
        Map<String, String> caKeyManifestMap = new HashMap<>();
        caKeyManifestMap.put("storeType", "X509");
        caKeyManifestMap.put("format", "PEM");
        return caKeyManifestMap;
    }

    @Override
    protected void generate0() throws CertException, PwdException {
        String tmpExecFile = generateExecFile();
        List<String> list = initShellInputParams();
        // The password comes from the encrypted value in configuration, and it is wiped after the
        // script has run.
        char[] caPwd = getDecodePwd(ConfUtil.getCAEncryptedPwd());
        long now = System.currentTimeMillis();
        // The start date is computed with offset CertConstant.TEN_DAY_BEFORE and the end date with
        // offset 3640, both from the same instant, and each gets the suffix 000000Z. The script
        // inputs are then ETCD root, monitor root, password, start and end.
        String startTime = TimeUtils.utcTime2ShortDateFormat(now, CertConstant.TEN_DAY_BEFORE) + "000000Z";
        String endTime = TimeUtils.utcTime2ShortDateFormat(now, 3640) + "000000Z";
        Collections.addAll(list, String.valueOf(caPwd), startTime, endTime);
        generate(tmpExecFile, list);
        Arrays.fill(caPwd, '\0');
        // The file name is passed as the manifest key, so the entry is stored under
        // filelist.ca.cer.
        saveManifest("ca.cer");
    }

    @Override
    protected void checkCertEmpty() throws FileException {
        // generate() calls this first, so an existing certificate blocks regeneration until clear
        // removes it.
        if (AAMFileUtil.exists(ETCD_CA_CER)) {
            LOG.error("File {} already exist", ETCD_CA_CER);
            throw new FileException("ca cer already exist");
        }
    }

    @Override
    protected void clear0() throws FileException {
        LOG.info("Begin to clear file {}", ETCD_CA_CER);
        AAMFileUtil.delete(ETCD_CA_CER);
    }
}
