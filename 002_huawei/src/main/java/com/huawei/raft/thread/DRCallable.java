package com.huawei.raft.thread;

/**
 * 功能描述
 * 用于替代Java8中的Callable接口
 */
public interface DRCallable<T> {
    /**
     * 替代call()方法
     *
     * @return 任务执行结果
     */
    T call();
}
