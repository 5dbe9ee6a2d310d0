/*
 * Runs the certificate deadline checks on this host no more than once per interval and records
 * when a full pass has succeeded. getInstance returns one shared executor, and run works through
 * its fixed list of four checkers in order. Before a pass, needCheckTime reads the last recorded
 * time through DeadlineExpireChecker.queryExpireTime. After a pass, saveCheckTime writes a new
 * record through DeadlineExpireChecker.doCheckAndRecord, but only when every checker has passed,
 * so a failed pass is tried again on the next call.
 */
package com.huawei.aamonitor.cert.executor;

import com.huawei.aamonitor.cert.check.AbstractCertDeadlineChecker;
import com.huawei.aamonitor.cert.check.impl.CADeadlineChecker;
import com.huawei.aamonitor.cert.check.impl.DeadlineExpireChecker;
import com.huawei.aamonitor.cert.check.impl.MonitorClientDeadlineChecker;
import com.huawei.aamonitor.cert.check.impl.MonitorHeartbeatDeadlineChecker;
import com.huawei.aamonitor.cert.check.impl.SSLDeadlineChecker;
import com.huawei.aamonitor.util.SystemToolUtil;
import com.huawei.aamonitor.util.log.LogbackUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.apache.logging.log4j.Logger;

public final class CertDeadlineCheckExecutor {
    private static final Logger LOGGER = LogbackUtil.getInstance();
    private static final CertDeadlineCheckExecutor INSTANCE = new CertDeadlineCheckExecutor();

    /**
     * 检查间隔(毫秒)
     */
    private static final long CHECK_CERT_INTERVAL = 86_400_000_000L;

    /**
     * The order is CA, SSL, monitor client, then monitor heartbeat; it matters because allMatch
     * below stops at the first false.
     */
    private final List<AbstractCertDeadlineChecker> checkers;

    private CertDeadlineCheckExecutor() {
        checkers =
            Arrays.asList(new CADeadlineChecker(), new SSLDeadlineChecker(), new MonitorClientDeadlineChecker(),
                new MonitorHeartbeatDeadlineChecker());
    }

    /**
     * 功能描述: 获取单例
     *
     * @return com.huawei.aamonitor.cert.executor.CertDeadlineCheckExecutor
     */
    public static CertDeadlineCheckExecutor getInstance() {
        return INSTANCE;
    }

    /**
     * 功能描述: 检查本机所有证书的有效期
     */
    public void run() {
        if (!needCheckTime()) {
            return;
        }

        LOGGER.info("start to check certificate deadline");
        // allMatch short-circuits, so once a checker returns false the remaining checkers are not
        // run on this pass.
        boolean success = checkers.stream().allMatch(AbstractCertDeadlineChecker::doCheckAndRecord);
        LOGGER.info("end to check certificate deadline with result [{}]", success);

        if (success) {
            saveCheckTime();
        }
    }

    private void saveCheckTime() {
        boolean saveSuccess = (new DeadlineExpireChecker()).doCheckAndRecord();
        SystemToolUtil.println(String.format(Locale.ROOT, "[%s] to save check time ",
            (saveSuccess ? "succeed" : "failed")));
        LOGGER.error("[{}] to save check time", (saveSuccess ? "succeed" : "failed"));
    }

    private boolean needCheckTime() {
        Optional<Long> expireTime = new DeadlineExpireChecker().queryExpireTime();
        if (!expireTime.isPresent()) {
            // 首次不存在记录时间时
            return true;
        }
        try {
            long lastUpdateTime = expireTime.get();
            // The check is due only when more than CHECK_CERT_INTERVAL milliseconds have passed
            // since the stored time; a stored time in the future gives a negative difference and
            // so no check.
            return System.currentTimeMillis() - lastUpdateTime > CHECK_CERT_INTERVAL;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
