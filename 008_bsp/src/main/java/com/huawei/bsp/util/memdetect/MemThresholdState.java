/*
 * Two states of memory use against a threshold, handed to MemUsageThresholdLis listeners.
 */
package com.huawei.bsp.util.memdetect;

/**
 * 内存使用相对阈值的状态
 */
public enum MemThresholdState {
    MEM_THRESHOLD_UNEXCEEDED,
    MEM_THRESHOLD_EXCEEDED
}
