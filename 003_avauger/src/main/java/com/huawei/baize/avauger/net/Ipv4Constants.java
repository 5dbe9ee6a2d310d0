/*
 * Holds the 12-byte prefix that comes before the four IPv4 bytes in an IPv4-mapped IPv6 address.
 */
package com.huawei.baize.avauger.net;

/**
 * ipv4 常量池.
 */
final class Ipv4Constants {
    private Ipv4Constants() {}

    /**
     * ipv4映射的ipv6地址的前12字节: 00..00 FF FF.
     */
    static final byte[] MAPPED_IPV4_HEAD_ARRAY = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xFF, (byte) 0xFF};
}
