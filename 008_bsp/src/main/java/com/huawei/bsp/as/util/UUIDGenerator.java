/*
 * Generates identifiers as random version 4 UUID strings of 36 characters with hyphens.
 */
package com.huawei.bsp.as.util;

import java.util.UUID;

/**
 * 以随机UUID为ID的产生器
 */
public class UUIDGenerator implements IDGenerator {
    @Override
    public String genID() {
        return UUID.randomUUID().toString();
    }
}
