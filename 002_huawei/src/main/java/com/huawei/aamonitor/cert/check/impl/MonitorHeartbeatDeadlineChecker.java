/*
 * Reads the expiry of the Monitor heartbeat keystore and records it under the arbiter's MH key,
 * but only when the local DC is not "public". The password is decrypted from the conf the same way
 * as for the client keystore.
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
 * MonitorHeartbeat certificate deadline checker
 */
public class MonitorHeartbeatDeadlineChecker extends AbstractCertDeadlineChecker {
    @Override
    protected boolean needCheck() {
        // Also false when the conf was unreadable, since the constructor then sets dcSerial to
        // "public"; doCheckAndRecord then returns true without reading or writing anything.
        return !DEFAULT_DC.equals(dcSerial);
    }

    @Override
    protected Optional<Long> checkCertificateDeadline() throws FileException, CertException {
        // Uses clientCert.keystore and the heartbeat password; errors propagate to the base class.
        long deadline = CertificateUtils.getJKSCertificateDeadline(CertPathUtil.getMonitorKeystoreFolder()
                        + File.separator + CertConstant.MONITOR_HEARTBEAT_KEYSTORE,
                ArbEncryption.getInstance().decrypt(ConfUtil.getMonitorHeartbeatEncryptedPwd().toCharArray()));
        return Optional.of(deadline);
    }

    @Override
    protected String getDeadlineKey() {
        return "/monitor/deadline/" + aribterIp + "/" + CertType.MONITOR_HEARTBEAT_JKS.getCertName();
    }
}
