package com.huawei.baize.web.base.ipaddress;

/**
 * <p/>
 * Description: IPV6 constants value.
 * <p/>
 */
final class Ipv6AddrConstant {
    // Prefix of an IPv4-mapped IPv6 address (::ffff:a.b.c.d).
    static final byte[] IPV6_MAP_IPV4_PREFIX_ARRAY = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xFF, (byte) 0xFF};

    private Ipv6AddrConstant() {
    }
}
