/*
 * Callback given a MemThresholdState; it has a single method, so a lambda can implement it.
 */
package com.huawei.bsp.util.memdetect;

/**
 * 内存阈值状态变化监听器
 */
public interface MemUsageThresholdLis {
    void onMemLimitChg(MemThresholdState state);
}
