/*
 * Watches JVM memory pools on a background thread and calls SystemUtil.exit(1) when usage stays
 * above a configured share of a pool's maximum. Call initCfgParamsFromFile first if needed,
 * because startMemDectectTask reads the enable flag and initMemParams uses thresholdPercent when
 * it sets each pool's threshold. run then sleeps and calls checkMemOverThrshld in a loop. That
 * method compares each monitored pool's usage with its threshold, tries a GC once, and tells a
 * copy of the registered listeners about state changes. The executor reference is guarded by LOCK,
 * and the listener list is guarded by its own monitor.
 */
package com.huawei.bsp.util.memdetect;

import com.huawei.bsp.deploy.util.FilePathUtil;
import com.huawei.bsp.deploy.util.FileUtil;
import com.huawei.bsp.deploy.util.SystemUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.util.NtpUtil;
import com.huawei.bsp.util.StackDumpUtil;
import com.huawei.bsp.util.TaskExecutorUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 
 * 内存周期检测任务
 * 
 */
public final class MemDetectTool implements Runnable {
	/**
	 * Property keys read by initCfgParamsFromFile; the enable key disables detection only when its
	 * value is "false", in any letter case.
	 */
	public static final String MEM_DETECT_THRESHOLD_ENABLE = "mem.detect.threshold.enable";
	public static final String MEM_THRESHOLD_PERCENT = "mem.threshold.percent";
	public static final String MEM_CHECK_INTERVAL = "mem.check.interval";

	/**
	 * Allowed range and default for the threshold percent; checkAndSetInitParam falls back to 95
	 * for any value outside 60..98.
	 */
	public static final int DEF_PERCENT = 95;
	public static final int MIN_PERCENT = 60;
	public static final int MAX_PERCENT = 98;

	/**
	 * Check interval in seconds, limited to 1..86400; run turns it into milliseconds.
	 */
	public static final int DEFAULT_CHECK_INTERVAL = 60;
	public static final int MIN_CHECK_INTERVAL = 1;
	public static final int MAX_CHECK_INTERVAL = 86400;

	/**
	 * 分隔符
	 */
	static final char SPLIT_CHAR = '|';

	/**
	 * LOGGER
	 */
	private static final OssLog LOGGER = OssLogFactory.getLogger(MemDetectTool.class);
	private static final OssLog LOG4_OPERATION = OssLogFactory.getLog("com.huawei.bsp.log4operation.System");
	/**
	 * Registered listeners; every add, remove and copy is synchronized on this list.
	 */
	private static final List<MemUsageThresholdLis> MEM_THRSHLD_LISES = new ArrayList<MemUsageThresholdLis>();
	/**
	 * Read by the run loop on each cycle; it is volatile so that a stop from another thread is
	 * seen.
	 */
	private volatile boolean bStoped;
	private static ExecutorService execute;
	/**
	 * 锁
	 */
	private static final Object LOCK = new Object();
	/**
	 * Pools that have a threshold set; old or tenured pools go at the front so
	 * isUsageThresholdExceeded checks them first.
	 */
	private static final LinkedList<MemoryPoolMXBean> MONITOR_MEMPOOL_LIST = new LinkedList<MemoryPoolMXBean>();
	private static final MemoryMXBean MEMBEAN = ManagementFactory.getMemoryMXBean();
	private static final MemDetectTool INSTANCE = new MemDetectTool();

	/*
	 * 只有内存相对阈值检查线程写入，不需要使用volatile来通知数据变化
	 */
	private static AtomicBoolean bMemExcThreshold = new AtomicBoolean(false);
	/**
	 * Last state sent to listeners, so that each listener is notified only when the state changes.
	 */
	private MemThresholdState memLastState = MemThresholdState.MEM_THRESHOLD_UNEXCEEDED;

	// config params
	private boolean enableMemDetect = true;
	private int thresholdPercent = DEF_PERCENT;
	private int poolInterval = DEFAULT_CHECK_INTERVAL;

	private MemDetectTool() {
	}

	/**
	 * Sets a usage threshold on each valid pool that supports one, skipping code and metaspace
	 * pools, and logs one summary line per pool.
	 */
	private void initMemParams() {
		List<MemoryPoolMXBean> allMemPoolList = ManagementFactory.getMemoryPoolMXBeans();
		StringBuilder sb = new StringBuilder(128);
		sb.append("cur mem pool: thresholdPercent = " + thresholdPercent + "%" + SPLIT_CHAR
				+ "poolInterval = " + poolInterval).append("s").append(System.lineSeparator());
		for (MemoryPoolMXBean memPool : allMemPoolList) {
			// 跳过已失效的内存池
			if (!memPool.isValid()) {
				continue;
			}
			String name = memPool.getName();
			sb.append(name).append(SPLIT_CHAR);

			if (!memPool.isUsageThresholdSupported()) {
				sb.append("unSupport threshold;").append(System.lineSeparator());
				continue;
			}
			sb.append("support threshold").append(SPLIT_CHAR);
			MemoryUsage memUsage = memPool.getUsage();
			sb.append(memUsage.toString()).append(SPLIT_CHAR);

			name = name.toLowerCase(Locale.ENGLISH);
			if (name.indexOf("code") > -1 || name.indexOf("metaspace") > -1) {
				sb.append("noNeed threshold;").append(System.lineSeparator());
				continue;
			}
			// 设置监控内存阈值
			long max = memUsage.getMax();
			// Multiplies before dividing in long arithmetic, e.g. max 2147483648 at 95 percent
			// gives 2040109465 bytes, logged as 1992294K.
			long thrMem = max * thresholdPercent / 100;
			memPool.setUsageThreshold(thrMem);
			sb.append("usage threshold = " + thrMem + "(" + (thrMem >> 10) + "K);")
					.append(System.lineSeparator());

			if (name.indexOf("tenured") > -1 || name.indexOf("old") > -1) {
				MONITOR_MEMPOOL_LIST.addFirst(memPool);
			} else {
				MONITOR_MEMPOOL_LIST.addLast(memPool);
			}
		}
		LOGGER.warn(sb.toString());
	}

	/**
	 * A null value keeps the default, and an unparsable value also leaves the default in place; a
	 * parsed value outside low..up is replaced by the default, e.g. interval "0" becomes 60.
	 */
	private int checkAndSetInitParam(String initParam, int low, int up, int dft) {
		int result = dft;
		if (null != initParam) {
			try {
				result = Integer.parseInt(initParam);
			} catch (NumberFormatException e) {
				LOGGER.error("parse int fail!");
			}
		}
		if (result < low || result > up) {
			LOGGER.warn("your config param is wrong {}", result);
			result = dft;
		}

		return result;
	}

	@Override
	public void run() {
		// The field is scaled in place, so from here on it holds milliseconds, e.g. 60 becomes
		// 60000.
		poolInterval *= 1000;
		while (!bStoped) {
			try {
				// An interrupt is only logged; the check still runs and the loop continues until
				// bStoped is set.
				NtpUtil.sleep(poolInterval);
			} catch (InterruptedException e) {
				LOGGER.error("Sleep interrupted!");
			}
			checkMemOverThrshld();
		}
	}

	/**
	 * Notifies on each change: exceeded to normal is reported straight away, but normal to
	 * exceeded is reported only if usage is still above the threshold after one GC.
	 */
	private void checkMemOverThrshld() {
		if (!isUsageThresholdExceeded()) {
			// 阈值未超，上一次也未超
			if (memLastState == MemThresholdState.MEM_THRESHOLD_UNEXCEEDED) {
				return;
			}
			LOGGER.error("detect mem threshold normal");
			notifyMemThrshld(MemThresholdState.MEM_THRESHOLD_UNEXCEEDED);
			return;
		}

		if (memLastState == MemThresholdState.MEM_THRESHOLD_EXCEEDED) {
			// 阈值已超，但已通知
			return;
		}

		// If a GC brings usage back under the threshold, it returns without notifying, so the
		// state stays unexceeded until a later cycle.
		try2GC();
		if (!isUsageThresholdExceeded()) {
			return;
		}

		LOGGER.error("detect mem threshold exceeded");
		notifyMemThrshld(MemThresholdState.MEM_THRESHOLD_EXCEEDED);

		LOGGER.error("=======CheckMemOverThreshold." + "System stop!=======");
		// Listeners are notified before the stack dump and the exit, so they see the exceeded
		// state first.
		StackDumpUtil.dumpAllStackTraces(LOGGER);
		LOGGER.error("System.exit!");

		LOG4_OPERATION.error(" - system,exit,Memory exceeds threshold ");
		SystemUtil.exit(1);
	}

	private void try2GC() {
		LOGGER.warn("try to gc");
		MEMBEAN.gc();
		try {
			NtpUtil.sleep(5000);
		} catch (InterruptedException e) {
			LOGGER.error("Sleep interrupted!");
		}
	}

	/**
	 * Returns true at the first pool whose used bytes are strictly greater than its threshold, and
	 * logs only that pool.
	 */
	private boolean isUsageThresholdExceeded() {
		for (MemoryPoolMXBean memPool : MONITOR_MEMPOOL_LIST) {
			if (memPool.getUsage().getUsed() > memPool.getUsageThreshold()) {
				StringBuilder info = new StringBuilder();
				info.append("Find memory exceeded:");
				info.append("bean=").append(memPool.getName());
				info.append(",used=").append(memPool.getUsage().getUsed());
				info.append(",usageThreshold=").append(memPool.getUsageThreshold());
				info.append(",max=").append(memPool.getUsage().getMax())
						.append(",commited=").append(memPool.getUsage().getCommitted());
				LOGGER.error(info.toString());
				return true;
			}
		}

		return false;
	}

	/**
	 * Records the state and the public flag before calling listeners, then calls each one on this
	 * thread with no lock held. A run through all listeners that takes longer than 2000 ms is
	 * logged.
	 */
	private void notifyMemThrshld(MemThresholdState memState) {
		memLastState = memState;
		bMemExcThreshold.set(memState == MemThresholdState.MEM_THRESHOLD_EXCEEDED);

		// 复制监听列表，通知时不持有锁
		List<MemUsageThresholdLis> memLisTmp = null;
		synchronized (MEM_THRSHLD_LISES) {
			// The copy lets listeners register or unregister during the callbacks without changing
			// the list being iterated.
			memLisTmp = new ArrayList<MemUsageThresholdLis>(MEM_THRSHLD_LISES);
		}

		if (null == memLisTmp || memLisTmp.isEmpty()) {
			return;
		}
		long bt = System.currentTimeMillis();
		int len = memLisTmp.size();
		for (int i = 0; i < len; ++i) {
			MemUsageThresholdLis memLis = memLisTmp.get(i);
			memLis.onMemLimitChg(memState);
		}
		long cost = System.currentTimeMillis() - bt;
		if (cost > 2000) {
			LOGGER.error("mem listen size {} cost time {}", memLisTmp.size(), cost);
		}
	}

	/**
	 * 
	 * @return MemDetectTool
	 */
	public static MemDetectTool getInstance() {
		return INSTANCE;
	}

	/**
	 * 
	 * 从配置文件初始化参数
	 * 
	 * @param cfgFilePath
	 */
	public void initCfgParamsFromFile(String cfgFilePath) {
		// Any early return leaves the enable flag, percent and interval at their current values.
		if (null == cfgFilePath || cfgFilePath.isEmpty()) {
			LOGGER.warn("init cfg file is null/empty");
			return;
		}

		final File cfg = FileUtil.getFile(cfgFilePath);
		if (!cfg.exists() || cfg.isDirectory()) {
			LOGGER.warn("init cfg file not exist");
			return;
		}

		//是否是安全目录和可靠的常规文件
		if (!FilePathUtil.isInSecureDir(cfg.toPath()) || !FilePathUtil.isRegularFile(cfg.toPath())) {
			return;
		}

		InputStream inputStream = null;
		Properties cfgParams = null;
		try {
			FilePathUtil.checkFile(cfg);
			inputStream = FileUtil.getFileInputStream(cfg);
			cfgParams = new Properties();
			cfgParams.load(inputStream);

			// A missing key or any value other than "false" leaves detection enabled.
			String initParam = cfgParams.getProperty(MEM_DETECT_THRESHOLD_ENABLE);
			if ("false".equalsIgnoreCase(initParam)) {
				enableMemDetect = false;
			}

			initParam = cfgParams.getProperty(MEM_THRESHOLD_PERCENT);
			thresholdPercent = checkAndSetInitParam(initParam, MIN_PERCENT, MAX_PERCENT,
					DEF_PERCENT);

			initParam = cfgParams.getProperty(MEM_CHECK_INTERVAL);
			poolInterval = checkAndSetInitParam(initParam, MIN_CHECK_INTERVAL,
					MAX_CHECK_INTERVAL, DEFAULT_CHECK_INTERVAL);

		} catch (IOException e) {
			// Values parsed before the failure stay set; later ones keep their previous values.
			LOGGER.error("{}", e.getMessage());
		} finally {
			try {
				if (null != inputStream) {
					inputStream.close();
				}
			} catch (IOException e) {
				LOGGER.error("close stream fail!");
			}
		}
	}

	/**
	 * 
	 * 启动内存检查任务
	 * 
	 */
	public void startMemDectectTask() {
		if (!enableMemDetect) {
			return;
		}
		// A non-null executor means the task was already started, so repeated calls submit only
		// one job.
		synchronized (LOCK) {
			if (null != execute) {
				return;
			}
			initMemParams();
			setExecute(TaskExecutorUtils.execute(this, "mem-detect-job", false));
		}
	}

	/**
	 * 
	 * 停止内存检查任务
	 * 
	 */
	public void stopMemDectectTask() {
		if (bStoped) {
			return;
		}

		// Set before taking the lock, so the run loop exits once its current sleep and check
		// finish.
		bStoped = true;
		synchronized (LOCK) {
			if (null == execute) {
				return;
			}
			try {
				// Waits up to 10000 microseconds (10 ms), then calls shutdownNow and clears the
				// reference.
				execute.awaitTermination(10000, TimeUnit.MICROSECONDS);
				execute.shutdownNow();
				execute = null;
			} catch (InterruptedException e) {
				LOGGER.error("", e);
			}
		}
	}

	/**
	 * Duplicates are not checked: a listener added twice is notified twice, and each unregister
	 * removes only one entry.
	 */
	public void registMemThresholdLis(MemUsageThresholdLis memListen) {
		if (null == memListen) {
			LOGGER.warn("mem detect reg lis is null");
			return;
		}
		synchronized (MEM_THRSHLD_LISES) {
			MEM_THRSHLD_LISES.add(memListen);
		}
	}

	public void unRegistMemThresholdLis(MemUsageThresholdLis memListen) {
		if (null == memListen) {
			LOGGER.warn("mem detect unReg lis is null");
			return;
		}
		synchronized (MEM_THRSHLD_LISES) {
			MEM_THRSHLD_LISES.remove(memListen);
		}
	}

	/**
	 * Becomes true only after an exceeded notification, and false again after a normal one.
	 */
	public boolean isMemExcThreshold() {
		return bMemExcThreshold.get();
	}

	private static void setExecute(ExecutorService executeService) {
		execute = executeService;
	}

}
