package com.huawei.bsp.util;

import com.huawei.bsp.log.Logger;
import com.huawei.bsp.log.OssLogFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Class to provide methods for executing code in another thread.
 *
 */
public class TaskExecutorUtils {
	/**
	 * 任务默认终止等待时间, 单位为毫秒
	 */
	public static final long WAITTERMINATE = 10000;

	private static final Logger LOGGER = OssLogFactory.getLog(TaskExecutorUtils.class);

	private static final String GROUPNAME = "bsp";

	/**
	 * 单次任务,不重复执行.
	 *
	 * @param task
	 *            具体的任务
	 * @param prefixname
	 *            线程名称前置名称
	 * @param isDaemon
	 *            是否为守护线程
	 */
	public static void executeOnce(Runnable task, String prefixname, boolean isDaemon) {
		// shutdown still lets the submitted task run to completion, after which the thread ends. A
		// null service means nothing was started.
		ExecutorService svc = execute(task, prefixname, isDaemon);
		if (svc != null) {
			svc.shutdown();
		}
	}

	/**
	 * 执行任务
	 *
	 * @param task
	 * @return 执行任务的线程. null may be return rather than throw RejectedExecutionException
	 */
	public static ExecutorService execute(Runnable task, String prefixname, boolean isDaemon) {
		if (task == null) {
			return null;
		}

		ThreadFactory threadFactory = new ThreadPoolBuilder.FwThreadFactory(GROUPNAME, prefixname, isDaemon);
		// Each call creates a new single-thread executor. The caller owns it and must shut it
		// down, or its thread stays alive.
		ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor(threadFactory);
		try {
			// Exceptions thrown by the task are held in the discarded Future and are not logged.
			service.submit(task);
			return service;
		} catch (RejectedExecutionException e) {
			LOGGER.error("task cannot be scheduled", e);
			return null;
		}
	}

	/**
	 * 周期性线程.
	 *
	 * @param task
	 * @param delay
	 *            the time to delay first execution
	 * @param interval
	 *            the period between successive executions
	 * @param prefixname
	 *            线程前缀名称
	 * @return
	 */
	public static ScheduledExecutorService execute(final Runnable task, final long delay, final long interval,
			String prefixname) {
		if (null == task) {
			return null;
		}

		// The periodic thread is never a daemon.
		ThreadFactory threadFactory = new ThreadPoolBuilder.FwThreadFactory(GROUPNAME, prefixname, false);

		ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor(threadFactory);
		try {
			// Delay and interval are in milliseconds. An interval of zero or less raises
			// IllegalArgumentException, which returns null. If one run throws, all later runs are
			// suppressed.
			service.scheduleAtFixedRate(task, delay, interval, TimeUnit.MILLISECONDS);
			return service;
		} catch (IllegalArgumentException e) {
			LOGGER.error("delay and interval not valid", e);
			return null;
		} catch (RejectedExecutionException e) {
			LOGGER.error("task cannot be scheduled", e);
			return null;
		}
	}

}
