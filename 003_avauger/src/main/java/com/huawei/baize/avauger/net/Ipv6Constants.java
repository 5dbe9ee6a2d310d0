/*
 * Holds the 16-byte arrays of the IPv6 unspecified address and the loopback address.
 */
package com.huawei.baize.avauger.net;

/**
 * ipv6 常量池.
 */
final class Ipv6Constants {
    private Ipv6Constants() {}

    /**
     * 地址 ::
     */
    static final byte[] IPV6_ZERO_ARRAY = new byte[16];

    /**
     * 地址 ::1
     */
    static final byte[] IPV6_ONE_ARRAY = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1};
}
