/*
 * Runs the backend certificate deadline check by handing each task run to the shared
 * deadline-check executor instance.
 */
package com.huawei.aamonitor.thread;

import com.huawei.aamonitor.cert.executor.CertDeadlineCheckExecutor;
import com.huawei.raft.thread.DRRunnable;

/**
 * CertDeadlineCheck
 *
 * 此线程拉起后端证书截止日期检查
 *
 */
public class CheckCertificateThread extends DRRunnable
{
    /**
     * 证书截止日期检查
     */
    @Override
    public void runTask()
    {
        CertDeadlineCheckExecutor.getInstance().run();
    }
}
