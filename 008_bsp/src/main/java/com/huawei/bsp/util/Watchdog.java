/*
 * Watches the JVM for deadlocked threads and for low heap or non-heap headroom, and ends the
 * process when either persists. The single instance reads framework.properties once in its
 * constructor; any key that is absent or invalid keeps its default. start hands run to a
 * background task. run sleeps for the poll interval, then checks deadlocks and then memory. A
 * memory breach gets one GC and a five-second wait before the exit. start and stop coordinate
 * through runningFlag and lock.
 */
package com.huawei.bsp.util;

import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.bsp.deploy.util.FilePathUtil;
import com.huawei.bsp.deploy.util.FileUtil;
import com.huawei.bsp.deploy.util.SystemUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.ThreadMXBean;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 检测线程死锁和内存不足并作处理
 */
public final class Watchdog implements Runnable {

    /**
     * Poll interval in seconds. 600 means one check every ten minutes, and configured values must
     * lie in 1..86400.
     */
    static final int DEF_CHECK_INTERVAL = 600;

    static final int DEF_CHECK_INTERVAL_MIN = 1;

    static final int DEF_CHECK_INTERVAL_MAX = 86400;

    /**
     * Minimum free heap in MB; run converts it to bytes.
     */
    static final int DEF_MEMLIMIT_HEAP_MINVAL = 10;

    static final int DEF_MEMLIMIT_NONHEAP_MINVAL = 2;

    /**
     * The range 2..50 MB applies to both the heap and the non-heap threshold.
     */
    static final int DEF_MEMLIMIT_MINVAL_MIN = 2;

    static final int DEF_MEMLIMIT_MINVAL_MAX = 50;

    static final boolean DEF_ENABLE = true;

    private static final String WATCHDOG_ENABLE = "watchdog.enable";

    private static final String DEADLOCK_ENABLE = "watchdog.deadlock.detect.enable";

    private static final String MEMLIMMIT_DETECT_ENABLE = "watchdog.memlimit.detect.enable";

    private static final String WATCHDOG_CHECK_INTERVAL = "watchdog.check.interval";

    private static final String MEMLIMMIT_DETECT_HEAP_MINVAL = "watchdog.memlimit.detect.heap.minval";

    private static final String MEMLIMMIT_DETECT_NONHEAP_MINVAL =
            "watchdog.memlimit.detect.nonheap.minval";

    private static final OssLog LOGGER = OssLogFactory.getLogger(Watchdog.class);

    private static final OssLog LOG4_OPERATION =
            OssLogFactory.getLog("com.huawei.bsp.log4operation.System");

    /**
     * The path is built once, when the class initializes, from the runtime center root.
     */
    private static final String CONFIG_FILE = DefaultEnvUtil.getRuntimeCenterRoot() + File.separator
            + "etc" + File.separator + "framework"
            + File.separator + "framework.properties";

    /**
     * Eager singleton, so the configuration is read during class initialization; read failures are
     * only logged.
     */
    private static final Watchdog INSTANCE = new Watchdog();

    private final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();

    private final MemoryMXBean memMXBean = ManagementFactory.getMemoryMXBean();

    /**
     * Captured once at construction. A value of -1 means the maximum is undefined, and
     * isMemLowLimit then skips that pool.
     */
    private final long maxHeapMem = memMXBean.getHeapMemoryUsage().getMax();

    private final long maxNonHeapMem = memMXBean.getNonHeapMemoryUsage().getMax();

    /**
     * Stays true from start until stop. The loop in run polls it to decide whether to keep going.
     */
    private final AtomicBoolean runningFlag = new AtomicBoolean(false);

    private final Object lock = new Object();

    private ExecutorService execute;

    private boolean watchDogEnb = DEF_ENABLE;

    private boolean deadLockEnable = DEF_ENABLE;

    private boolean memLimitEnb = DEF_ENABLE;

    private int pollTime = DEF_CHECK_INTERVAL; // 单位秒

    private long memHeapLimitVal = DEF_MEMLIMIT_HEAP_MINVAL; // 单位M

    private long memNonHeapLimitVal = DEF_MEMLIMIT_NONHEAP_MINVAL; // 单位M

    private Watchdog() {
        initCfgParameters();
    }

    private void initCfgParameters() {
        String filePath = CONFIG_FILE;
        File cfgFile = FileUtil.getFile(filePath);
        // With no file, or a directory at that path, every setting keeps its default.
        if (!cfgFile.exists() || cfgFile.isDirectory()) {
            LOGGER.warn("watchDog->init cfg file not exist");
            return;
        }

        LOGGER.info("watchDog->init, props file={}", filePath);
        InputStream stream = null;
        Properties props = null;
        try {
            FilePathUtil.checkFile(cfgFile);
            stream = FileUtil.getFileInputStream(cfgFile);
            props = new Properties();
            props.load(stream);
            // Each key is resolved on its own, so one bad value does not discard the others.
            setPropertyValue(props);//NOSONAR

            if (LOGGER.isWarnEnabled()) {
                LOGGER.warn("watchDog->params:{}={}|{}={}|{}={}|{}={}s|{}={}mb|{}={}mb",
                        WATCHDOG_ENABLE,
                        watchDogEnb,
                        DEADLOCK_ENABLE,
                        deadLockEnable,
                        MEMLIMMIT_DETECT_ENABLE,
                        memLimitEnb,
                        WATCHDOG_CHECK_INTERVAL,
                        pollTime,
                        MEMLIMMIT_DETECT_HEAP_MINVAL,
                        memHeapLimitVal,
                        MEMLIMMIT_DETECT_NONHEAP_MINVAL,
                        memNonHeapLimitVal);
            }

        } catch (IOException e) {
            LOGGER.error("read watchdog cfg fail!");
        } finally {
            // The stream is closed in finally, so it is released even when loading fails.
            try {
                if (null != stream) {
                    stream.close();
                }
            } catch (IOException e) {
                LOGGER.error("close stream fail!");
            }
        }
    }

    /**
     * 配置文件参数赋值
     * @param props
     */
    private void setPropertyValue(Properties props) {
        // getProperty returns null for an absent key, and getCfgEnable then falls back to the
        // default.
        String value = props.getProperty(WATCHDOG_ENABLE);
        watchDogEnb = getCfgEnable(value, DEF_ENABLE);
        value = props.getProperty(DEADLOCK_ENABLE);
        deadLockEnable = getCfgEnable(value, DEF_ENABLE);
        value = props.getProperty(MEMLIMMIT_DETECT_ENABLE);
        memLimitEnb = getCfgEnable(value, DEF_ENABLE);
        value = props.getProperty(WATCHDOG_CHECK_INTERVAL);
        pollTime = checkAndGetCfgIntVal(value,
                DEF_CHECK_INTERVAL,
                DEF_CHECK_INTERVAL_MIN,
                DEF_CHECK_INTERVAL_MAX);
        value = props.getProperty(MEMLIMMIT_DETECT_HEAP_MINVAL);
        memHeapLimitVal = checkAndGetCfgIntVal(value,
                DEF_MEMLIMIT_HEAP_MINVAL,
                DEF_MEMLIMIT_MINVAL_MIN,
                DEF_MEMLIMIT_MINVAL_MAX);
        value = props.getProperty(MEMLIMMIT_DETECT_NONHEAP_MINVAL);
        memNonHeapLimitVal = checkAndGetCfgIntVal(value,
                DEF_MEMLIMIT_NONHEAP_MINVAL,
                DEF_MEMLIMIT_MINVAL_MIN,
                DEF_MEMLIMIT_MINVAL_MAX);

    }

    /**
     * Only the exact lowercase strings "true" and "false" count. "TRUE" or " true" yields def.
     */
    private boolean getCfgEnable(String value, boolean def) {
        if ("true".equals(value)) {
            return true;
        } else if ("false".equals(value)) {
            return false;
        }
        return def;
    }

    /**
     * A null or non-numeric value makes Integer.parseInt throw NumberFormatException, which keeps
     * def. An out-of-range number is also replaced; for example, interval "0" is below 1 and
     * becomes 600.
     */
    private int checkAndGetCfgIntVal(String value, int def, int minV, int maxV) {
        int rstVal = def;
        try {
            rstVal = Integer.parseInt(value);
            if (rstVal < minV || rstVal > maxV) {
                LOGGER.warn("watchDog->invalid value:{}", rstVal);
                rstVal = def;
            }
        } catch (NumberFormatException e) {
            LOGGER.warn("watcgDog-> use the default value");
        }
        return rstVal;
    }

    /**
     * start
     */
    public void start() {
        // When the watchdog is disabled by configuration, no task is ever scheduled.
        if (!watchDogEnb) {
            LOGGER.warn("watchDog-> unEnb watch dog");
            return;
        }

        // Lock-free fast path; the check is repeated under lock so two concurrent callers cannot
        // both schedule the task.
        if (runningFlag.get()) {
            LOGGER.warn("watchDog-> watch dog is runing");
            return;
        }

        synchronized (lock) {
            if (!runningFlag.get()) {
                LOGGER.warn("watchDog-> start watchdog.");
                // The flag is set before the task is submitted, so run's loop sees true on entry.
                this.runningFlag.set(true);
                execute = TaskExecutorUtils.execute(this, "Watchdog", false);
            }
        }
    }

    /**
     * stop
     */
    public void stop() {
        if (!this.runningFlag.get()) {
            return;
        }

        synchronized (lock) {
            if (this.runningFlag.get()) {
                LOGGER.warn("watchDog-> stop watchdog.");
                if (null != execute) {
                    // Clearing the flag first lets run's loop exit after its current sleep and
                    // checks. The code then waits up to 10 seconds before shutdownNow.
                    this.runningFlag.set(false);
                    try {
                        execute.awaitTermination(10000L, TimeUnit.MILLISECONDS);
                        execute.shutdownNow();
                        execute = null;
                    } catch (InterruptedException e) {
                        LOGGER.error("", e);
                    }
                }
            }
        }
    }

    /**
     * <p>
     * 返回静态实例
     * </p>
     * 
     * @return
     */
    public static Watchdog getInstance() {
        return INSTANCE;
    }

    /**
     * If both checks are disabled, run returns at once but runningFlag stays true, so start does
     * nothing until stop is called.
     */
    @Override
    public void run() {
        if (!deadLockEnable && !memLimitEnb) {
            LOGGER.warn("watchDog-> nothing need 2 check.");
            return;
        }

        LOGGER.warn("watchDog-> running Watchdog.");
        threadMXBean.setThreadContentionMonitoringEnabled(true);
        // 数值转换 毫秒
        long pollMillis = pollTime * 1000L;
        // MB to bytes, for example 10 << 20 = 10485760.
        long minHeapMemLmt = memHeapLimitVal << 20;
        long minNonHeapMemLmt = memNonHeapLimitVal << 20;

        while (this.runningFlag.get()) {
            try {
                // The first check happens one full interval after start. An interrupt is only
                // logged, and the checks still run.
                NtpUtil.sleep(pollMillis);
            } catch (InterruptedException e) {
                LOGGER.debug("NtpUtil sleep interrupted");
            }
            // Deadlocks are checked first, because a deadlock exits without examining memory.
            checkDeadlock();
            checkMemLowLimit(minHeapMemLmt, minNonHeapMemLmt);
        }
    }

    private void try2GC() {
        LOGGER.warn("watchDog-> try to GC");
        // gc only requests a collection, so the five-second sleep gives it time before memory is
        // measured again.
        memMXBean.gc();
        try {
            NtpUtil.sleep(5000L);
        } catch (InterruptedException e) {
            LOGGER.error("", e);
        }
    }

    private void checkDeadlock() {
        if (!deadLockEnable) {
            return;
        }

        // The result is null when no threads are deadlocked on monitors or ownable synchronizers.
        long[] deadLockThreadIds = threadMXBean.findDeadlockedThreads();
        if (deadLockThreadIds == null || deadLockThreadIds.length == 0) {
            return;
        }
        LOGGER.error("There are deadlock threads, this process will be exit!");
        // Stacks of the deadlocked threads are logged before exiting, so the cause can be examined
        // afterwards.
        StackDumpUtil.dumpStackTraces(LOGGER, deadLockThreadIds);
        LOG4_OPERATION.error(" - system,exit,There are deadlock threads.");

        // Status 255 marks a deadlock exit; a memory exit uses 0.
        SystemUtil.exit(255);
    }

    private void checkMemLowLimit(long minHeapMemLimit, long minNonHeapMemLimit) {
        if (!memLimitEnb) {
            return;
        }

        if (isMemLowLimit(minHeapMemLimit, minNonHeapMemLimit)) {
            LOGGER.warn("watchDog-> detect low mem");

            try2GC();

            // The process exits only if headroom is still below the limit after the GC attempt.
            if (isMemLowLimit(minHeapMemLimit, minNonHeapMemLimit)) {
                LOGGER.error("watchDog-> mem still too low,exit sys!");
                LOG4_OPERATION.error(" - system,exit,Memory is too low.");
                SystemUtil.exit(0);
            }
        }
    }

    /**
     * Headroom is the pool's maximum minus its used bytes. For example, with a 512 MB max heap,
     * 505 MB used and a 10 MB limit, 7 MB < 10 MB gives true. The heap is tested before non-heap,
     * and the first breach returns.
     */
    private boolean isMemLowLimit(long minHeapMemLimit, long minNonHeapMemLimi) {
        long heapUsedMem = memMXBean.getHeapMemoryUsage().getUsed();
        if (maxHeapMem != -1 && maxHeapMem - heapUsedMem < minHeapMemLimit) {
            LOGGER.warn("watchDog-> heap mem too low,used:{}bytes|max:{}bytes",
                    heapUsedMem,
                    maxHeapMem);
            return true;
        }

        long nonHeapUsedMem = memMXBean.getNonHeapMemoryUsage().getUsed();
        if (maxNonHeapMem != -1 && maxNonHeapMem - nonHeapUsedMem < minNonHeapMemLimi) {
            LOGGER.warn("watchDog-> nonHeap mem too low,used:{}bytes|max:{}bytes",
                    nonHeapUsedMem,
                    maxNonHeapMem);
            return true;
        }

        return false;
    }

}
