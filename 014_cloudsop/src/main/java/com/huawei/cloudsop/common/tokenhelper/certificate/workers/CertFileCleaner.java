/*
 * Starts certificate deletions on a new single-thread executor per call and returns at once
 * without waiting for them. Old files are removed after a delay by SingleCertFileCleaner, and
 * stray files in the cert folder are removed right away by UnmanageableCertFileCleaner.
 */
package com.huawei.cloudsop.common.tokenhelper.certificate.workers;

import com.huawei.cloudsop.common.tokenhelper.model.CertFileHolder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 负责异步删除证书文件，延时删除机制
 *
 */
public class CertFileCleaner {
    private static final Logger LOGGER = LoggerFactory.getLogger(CertFileCleaner.class);

    /**
     * 清理旧证书文件
     *
     * @param certFileHolder 证书文件信息
     * @param delaySeconds 延迟时间
     */
    public void cleanOldCertFile(CertFileHolder certFileHolder, long delaySeconds) {
        if (certFileHolder == null) {
            LOGGER.error("CertFileCleaner >> cleanOldCertFiles bad parameter, certFileHolder is null");
            return;
        }

        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory());
        try {
            // A zero or negative delaySeconds runs the deletion at once.
            executor.schedule(new SingleCertFileCleaner(certFileHolder), delaySeconds, TimeUnit.SECONDS);
        } finally {
            // Shutting down right after scheduling still lets the delayed task run, because a
            // scheduled executor by default keeps pending delayed tasks after shutdown. The thread
            // ends once the task has run.
            executor.shutdown();
        }
    }

    /**
     * 清理非托管的证书文件
     *
     * @param certFileHolder 证书文件信息
     */
    public void cleanUnmanageableCertFiles(CertFileHolder certFileHolder) {
        if (certFileHolder == null) {
            LOGGER.error("CertFileCleaner >> cleanOldCertFiles bad parameter, certFileHolder is null");
            return;
        }

        ExecutorService executor = Executors.newSingleThreadExecutor(new DaemonThreadFactory());
        try {
            executor.submit(new UnmanageableCertFileCleaner(certFileHolder));
        } finally {
            executor.shutdown();
        }
    }
}
