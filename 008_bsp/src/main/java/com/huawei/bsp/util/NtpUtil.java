/*
 * Sleeps for a span measured by System.nanoTime, so jumps in wall-clock time neither cut the wait
 * short nor stretch it.
 */
package com.huawei.bsp.util;

/**
 * 不受系统时间跳变（NTP校时）影响的休眠
 */
public final class NtpUtil {
    private static final long NANOS_PER_MILLI = 1000000L;

    private NtpUtil() {
    }

    /**
     * 按单调时钟休眠指定毫秒数
     *
     * @param millis 毫秒
     * @throws InterruptedException 休眠被中断
     */
    public static void sleep(long millis) throws InterruptedException {
        long deadline = System.nanoTime() + millis * NANOS_PER_MILLI;
        long left = millis;
        while (left > 0) {
            Thread.sleep(left);
            // Recomputed from the fixed deadline; zero or negative millis skip the loop.
            left = (deadline - System.nanoTime()) / NANOS_PER_MILLI;
        }
    }
}
