/*
 * Records the current time under the arbiter's expire_time key instead of reading any certificate,
 * and can read that stored value back from etcd.
 */
package com.huawei.aamonitor.cert.check.impl;

import com.huawei.aamonitor.cert.check.AbstractCertDeadlineChecker;
import com.huawei.aamonitor.util.etcd.AAMEtcdClient;
import com.huawei.raft.bean.etcdbean.exception.EtcdException;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Certificate deadline expire checker
 */

public class DeadlineExpireChecker extends AbstractCertDeadlineChecker {
    private static final Logger LOGGER = LoggerFactory.getLogger(DeadlineExpireChecker.class);

    @Override
    protected Optional<Long> checkCertificateDeadline() {
        // Wall-clock epoch milliseconds at the moment of the check; this read cannot fail, so
        // recording depends only on the etcd write.
        return Optional.of(System.currentTimeMillis());
    }

    @Override
    protected String getDeadlineKey() {
        return "/monitor/deadline/" + aribterIp + "/expire_time";
    }

    /**
     * Query etcd for the previous minimum certificate deadline
     *
     * @return query the last deadline of the last check
     */
    public Optional<Long> queryExpireTime() {
        try {
            // Reads the string under the same key that doCheckAndRecord writes and parses it as a
            // long; an etcd error or non-numeric text, e.g. "abc", gives an empty result.
            return Optional.of(Long.parseLong(AAMEtcdClient.INSTANCE.get(getDeadlineKey()).getNode().getValue()));
        } catch (EtcdException | NumberFormatException e) {
            LOGGER.error("failed to get CA deadline");
            return Optional.empty();
        }
    }
}
