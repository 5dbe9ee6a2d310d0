/*
 * Template for certificate deadline checks: each subclass supplies how a deadline is read and the
 * etcd key it belongs under. doCheckAndRecord reads the deadline and writes it as a decimal string
 * to etcd through AAMEtcdClient, while doQuery only reads it. The constructor loads the arbiter IP
 * and local DC from the conf, and subclasses use them in their keys and in needCheck.
 */
package com.huawei.aamonitor.cert.check;

import com.huawei.aamonitor.cert.util.ConfUtil;
import com.huawei.aamonitor.exception.CertException;
import com.huawei.aamonitor.exception.FileException;
import com.huawei.aamonitor.util.etcd.AAMEtcdClient;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Certificate deadline checker
 */

public abstract class AbstractCertDeadlineChecker {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractCertDeadlineChecker.class);

    private static final String DEFAULT_KEY = "default";
    protected static final String DEFAULT_DC = "public";
    /**
     * Set once in the constructor; becomes "default" when the conf cannot be read, so keys then
     * contain that word instead of an address.
     */
    protected String aribterIp;
    protected String dcSerial;

    /**
     * 构造方法
     */
    public AbstractCertDeadlineChecker() {
        try {
            aribterIp = ConfUtil.getIpFromConf();
            dcSerial = ConfUtil.getLocalDc();
        } catch (FileException e) {
            // fall back to default values when the conf cannot be read
            aribterIp = DEFAULT_KEY;
            dcSerial = DEFAULT_DC;
        }
    }

    /**
     * Logs the concrete checker's class name and returns empty on a file or certificate error, so
     * callers see a failed read as an absent value.
     */
    private Optional<Long> check() {
        try {
            return checkCertificateDeadline();
        } catch (FileException | CertException e) {
            LOGGER.error("failed to get {} deadline", this.getClass().getSimpleName());
            return Optional.empty();
        }
    }

    protected abstract Optional<Long> checkCertificateDeadline() throws FileException, CertException;

    protected abstract String getDeadlineKey();

    protected boolean needCheck() {
        return true;
    }

    private boolean record(long deadline, String key) {
        return AAMEtcdClient.INSTANCE.set(key, String.valueOf(deadline));
    }

    /**
     * check and record certificate deadline
     *
     * @return true if check and record successfully
     */
    public boolean doCheckAndRecord() {
        // True when needCheck is false; otherwise true only if a deadline was read and the etcd
        // set returned true. record runs inside the filter, so a failed read never writes
        // anything.
        return !needCheck() || check().filter(deadlineL -> record(deadlineL, getDeadlineKey())).isPresent();
    }

    /**
     * query certificate deadline
     *
     * @return deadline
     */
    public Optional<Long> doQuery() {
        return check();
    }
}
