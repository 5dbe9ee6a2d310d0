/*
 * Base for pool tasks: subclasses put their work in runTask. run catches any Exception that
 * runTask throws and logs the task name, the exception class and the call stack instead of letting
 * it escape.
 */
package com.huawei.raft.thread;

import com.huawei.aamonitor.util.ExceptionStackLogger;
import com.huawei.bsp.remoteservice.exception.ServiceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 功能描述
 * 用于替代Java8中的Runnable接口
 * 该接口捕获异常并且打印日志
 */
public abstract class DRRunnable implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(DRRunnable.class);

    private final String taskName;

    /**
     * Without an explicit name, the task is logged under its concrete subclass's simple name.
     */
    public DRRunnable() {
        this.taskName = this.getClass().getSimpleName();
    }

    public DRRunnable(String taskName) {
        this.taskName = taskName;
    }

    @Override
    public void run() {
        try {
            runTask();
        } catch (Exception e) {
            LOGGER.error("run task [{}] Error. exception is [{}]:{}",
                    taskName, e.getClass().getName(), ExceptionStackLogger.getCallStack(e));
        }
    }

    /**
     * run thread
     *
     * @throws ServiceException service exception
     */
    protected abstract void runTask() throws ServiceException;
}
