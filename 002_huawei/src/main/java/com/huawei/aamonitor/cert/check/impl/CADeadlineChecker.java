/*
 * Reads the expiry of ca.cer in the CA folder and records it under the arbiter's CA key.
 */
package com.huawei.aamonitor.cert.check.impl;

import com.huawei.aamonitor.cert.CertType;
import com.huawei.aamonitor.cert.check.AbstractCertDeadlineChecker;
import com.huawei.aamonitor.cert.constant.CertConstant;
import com.huawei.aamonitor.cert.util.CertPathUtil;
import com.huawei.aamonitor.exception.CertException;
import com.huawei.aamonitor.exception.FileException;
import com.huawei.aamonitor.util.CertificateUtils;

import java.io.File;
import java.util.Optional;

/**
 * CA deadline checker
 */
public class CADeadlineChecker extends AbstractCertDeadlineChecker {
    @Override
    protected Optional<Long> checkCertificateDeadline() throws FileException, CertException {
        // A FileException or CertException from reading or parsing the file propagates, and the
        // base class turns it into an empty result.
        long deadline = CertificateUtils.getX509CertificateDeadline(
                CertPathUtil.getCaFolder() + File.separator + CertConstant.CA_CER);
        return Optional.of(deadline);
    }

    @Override
    protected String getDeadlineKey() {
        // Gives /monitor/deadline/<arbiter IP>/CA, or /monitor/deadline/default/CA when the conf
        // was unreadable.
        return "/monitor/deadline/" + aribterIp + "/" + CertType.CA.getCertName();
    }
}
