/*
 * A RESP command keyword whose name is chosen at run time. Its bytes are encoded once at
 * construction and reused for every dispatch.
 */
package com.huawei.bsp.commonlib.resp.redis;

import java.nio.charset.StandardCharsets;

import io.lettuce.core.protocol.ProtocolKeyword;

/**
 * a custom RESP command named at run time, e.g. "spanlog.put"
 */
public class RuntimeCommandType implements ProtocolKeyword {
    private final String name;

    private final byte[] bytes;

    public RuntimeCommandType(String name) {
        this.name = name;
        // US-ASCII encoding turns any non-ASCII character into '?'. A null name throws here.
        this.bytes = name.getBytes(StandardCharsets.US_ASCII);
    }

    @Override
    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
