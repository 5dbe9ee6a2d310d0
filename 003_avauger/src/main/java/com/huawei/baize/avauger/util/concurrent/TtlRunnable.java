package com.huawei.baize.avauger.util.concurrent;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * {@link TransmittableThreadLocal} 支持的Runnable 包装类
 *
 */
public class TtlRunnable implements Runnable {
    private final AtomicReference<Map<TransmittableThreadLocal<?>, Object>> copiedRef;
    private final Runnable runnable;
    private final boolean releaseTtlValueReferenceAfterRun;

    /**
     * 创建时 捕获 当前线程的 TTL 值
     * @param runnable runnable
     * @param releaseTtlValueReferenceAfterRun releaseTtlValueReferenceAfterRun
     */
    public TtlRunnable(Runnable runnable, boolean releaseTtlValueReferenceAfterRun) {
        // Values are captured in the thread that builds the wrapper, not the one that runs it.
        this.copiedRef = new AtomicReference<>(TransmittableThreadLocal.capture());
        this.runnable = runnable;
        this.releaseTtlValueReferenceAfterRun = releaseTtlValueReferenceAfterRun;
    }

    /**
     * 重写run 方法 ，
     * 增强功能 ， 释放 引用 ，线程 的 回放 和 恢复 的 功能
     *
     */
    @Override
    public void run() {
        // 引用 释放
        Map<TransmittableThreadLocal<?>, Object> captured = copiedRef.get();
        // With release on, the compare-and-set lets only one run take the captured values, and a
        // second or concurrent run throws. With release off the wrapper can run any number of
        // times.
        if (captured == null || (releaseTtlValueReferenceAfterRun && !copiedRef.compareAndSet(captured, null))) {
            throw new IllegalStateException("TTL value reference is released after run!");
        }
        // 老的 回放， 并且 备份好 当前时刻的 即将会被 取代的 备份队列
        Map<TransmittableThreadLocal<?>, Object> backup = TransmittableThreadLocal.replay(captured);
        try {
            // 执行方法
            runnable.run();
        } finally {
            // 恢复 回放之前的 线程 值
            TransmittableThreadLocal.restore(backup);
        }
    }
}
