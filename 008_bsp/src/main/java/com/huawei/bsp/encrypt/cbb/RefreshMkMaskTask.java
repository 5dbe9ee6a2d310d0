/*
 * Runs as a TimerTask that makes the CryptoAPIEx instance from CipherManager1 refresh its master
 * key mask. It holds the write side of CipherManager1.LOCK for the whole call, so the refresh
 * never overlaps code holding either side of that lock.
 */
package com.huawei.bsp.encrypt.cbb;

import com.huawei.bsp.encrypt.cbb.impl.CipherManager1;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.kmc.common.AppException;
import com.huawei.kmc.crypt.CryptoAPIEx;

import java.util.TimerTask;
import java.util.concurrent.locks.Lock;

/**
 * Refresh the KMC master key mask
 */
public final class RefreshMkMaskTask extends TimerTask {

    private static final OssLog LOGGER = OssLogFactory.getLogger(RefreshMkMaskTask.class);

    @Override
    public void run() {
        LOGGER.info("start KMC RefreshMkMaskTask");
        Lock writeLock = CipherManager1.LOCK.writeLock();
        try {
            writeLock.lock();
            // Get CryptoAPIEx Instance
            CryptoAPIEx kmcApi = CipherManager1.getCryptoAPIExInstance();
            // refreshMkMask
            kmcApi.refreshMkMask();
            LOGGER.info("end KMC RefreshMkMaskTask");
        } catch (AppException ex) {
            // An AppException is only logged, so run returns normally and the finally block still
            // releases the write lock.
            LOGGER.info("KMC RefreshMkMaskTask AppException {}", ex);
        } finally {
            writeLock.unlock();
        }
    }
}
