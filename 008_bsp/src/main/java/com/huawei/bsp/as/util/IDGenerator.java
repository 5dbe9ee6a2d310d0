package com.huawei.bsp.as.util;

/**
 * ID产生器
 */
public interface IDGenerator {
    /**
     * @return 新的ID
     */
    String genID();
}
