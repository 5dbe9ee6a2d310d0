/*
 * Turns an IPv6 string that ends in a dotted IPv4 quad into 16 bytes. It rewrites the quad as two
 * hex groups and passes the result to the IPv6 parser.
 */
package com.huawei.baize.avauger.net;

import java.util.Objects;

/**
 * 转换四点式ip的字节数组工具.
 */
final class ByteArrayForDottedQuad {
    private ByteArrayForDottedQuad() {}

    static byte[] ipToByteArray(String ipString) {
        if (ipString.contains("%")) {
            return new byte[0];
        }
        int dot = ipString.indexOf('.');
        int colon = ipString.lastIndexOf(':');
        // A dot before the last colon means the quad is not at the end of the string, so the input
        // is rejected.
        if (dot > 0 && colon > dot) {
            return new byte[0];
        }
        int index = ipString.lastIndexOf(':');
        byte[] ipv4Array = ByteArrayForIpv4.ipToByteArray(ipString.substring(index + 1));
        if (ipv4Array.length == 0) {
            return new byte[0];
        }
        String hextet1 = Integer.toHexString((ipv4Array[0] & 0xff) << 8 | ipv4Array[1] & 0xff);
        String hextet2 = Integer.toHexString((ipv4Array[2] & 0xff) << 8 | ipv4Array[3] & 0xff);
        String ipv6String = ipString.substring(0, index + 1) + hextet1 + ':' + hextet2;
        // Without "::" the rewritten string must hold exactly seven colons, which means eight
        // groups.
        if (!ipv6String.contains("::") && ipv6String.length() - ipv6String.replace(":", "").length() != 7) {
            return new byte[0];
        }
        return ByteArrayForIpv6.ipToByteArray(ipv6String);
    }

    static boolean isValidIp(String ipString) {
        return Objects.nonNull(ipString) && ipString.indexOf('.') > -1 && ipString.indexOf(':') > -1;
    }
}
