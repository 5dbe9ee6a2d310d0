/*
 * Reads the expiry of the Monitor client keystore and records it under the arbiter's MC key. The
 * keystore password is kept encrypted in the conf and is decrypted before the keystore is opened.
 */
package com.huawei.aamonitor.cert.check.impl;

import com.huawei.aamonitor.cert.CertType;
import com.huawei.aamonitor.cert.check.AbstractCertDeadlineChecker;
import com.huawei.aamonitor.cert.constant.CertConstant;
import com.huawei.aamonitor.cert.util.CertPathUtil;
import com.huawei.aamonitor.cert.util.ConfUtil;
import com.huawei.aamonitor.exception.CertException;
import com.huawei.aamonitor.exception.FileException;
import com.huawei.aamonitor.util.CertificateUtils;
import com.huawei.aamonitor.util.encryption.ArbEncryption;

import java.io.File;
import java.util.Optional;

/**
 * MonitorClient certificate deadline checker
 */
public class MonitorClientDeadlineChecker extends AbstractCertDeadlineChecker {
    @Override
    protected Optional<Long> checkCertificateDeadline() throws FileException, CertException {
        // Path is the monitor keystore folder plus clientKeyStore.keystore; the encrypted password
        // from ConfUtil goes to ArbEncryption as a char array, and its decrypted result opens the
        // keystore.
        long deadline = CertificateUtils.getJKSCertificateDeadline(CertPathUtil.getMonitorKeystoreFolder()
                        + File.separator + CertConstant.MONITOR_CLIENT_KEYSTORE,
                ArbEncryption.getInstance().decrypt(ConfUtil.getMonitorClientEncryptedPwd().toCharArray()));
        return Optional.of(deadline);
    }

    @Override
    protected String getDeadlineKey() {
        // Gives /monitor/deadline/<arbiter IP>/MC.
        return "/monitor/deadline/" + aribterIp + "/" + CertType.MONITOR_CLIENT_JKS.getCertName();
    }
}
