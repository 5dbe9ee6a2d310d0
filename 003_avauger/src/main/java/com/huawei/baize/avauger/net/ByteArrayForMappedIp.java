/*
 * Recognises 16-byte addresses whose first bytes equal Ipv4Constants.MAPPED_IPV4_HEAD_ARRAY, and
 * formats them with the IPv6 formatter.
 */
package com.huawei.baize.avauger.net;

/**
 * 转换Mapped-ipv4 字节数组工具.
 */
final class ByteArrayForMappedIp {
    private ByteArrayForMappedIp() {}

    static String byteArrayToIp(byte[] addr) {
        return ByteArrayForIpv6.byteArrayToIpV6(addr);
    }

    static boolean isValidBytes(byte[] addr) {
        if (!ByteArrayForIpv6.isValidBytes(addr)) {
            return false;
        }
        int xorSum = 0;
        for (int i = 0; i < Ipv4Constants.MAPPED_IPV4_HEAD_ARRAY.length; i++) {
            // OR-ing the XOR of each byte pair leaves zero only if every compared byte matches.
            xorSum |= (addr[i] ^ Ipv4Constants.MAPPED_IPV4_HEAD_ARRAY[i]);
        }
        return xorSum == 0;
    }
}
