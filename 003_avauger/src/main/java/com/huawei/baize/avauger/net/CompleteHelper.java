/*
 * Expands an IPv6 address, including one shortened with ::, into eight colon-separated four-digit
 * groups.
 */
package com.huawei.baize.avauger.net;

import java.util.Arrays;

/**
 * ipv6补齐辅助工具.
 */
final class CompleteHelper {
    private static final int IPV6_INT_LEN = 8;

    private static final int VALID_ARRAY_SIZE = 2;

    private static final int HEX_GROUP_LEN = 4;

    private CompleteHelper() {}

    /**
     * ipv6补齐工具
     *
     * @param ip 输入ip
     * @return 补齐前导0 的ip
     */
    static String completeIpv6(String ip) {
        String[] arr = new String[IPV6_INT_LEN];
        Arrays.fill(arr, "0000");
        // Splitting "::" with no text around it gives an empty array, so all eight groups stay
        // 0000; "::1" gives an empty left part that pads to 0000.
        String[] lr = ip.split("::");
        if (lr.length > 0) {
            String[] left = lr[0].split(":");
            if (left.length > IPV6_INT_LEN) {
                return ip;
            }
            for (int i = 0; i < left.length; i++) {
                arr[i] = completePart(left[i]);
            }
        }
        if (lr.length >= VALID_ARRAY_SIZE) {
            String[] right = lr[1].split(":");
            if (right.length > IPV6_INT_LEN) {
                return ip;
            }
            for (int i = 0; i < right.length; i++) {
                // Right-hand groups fill from the end: for fe80::1, right is [1], so arr[7]
                // becomes 0001 and the result is fe80:0000:0000:0000:0000:0000:0000:0001.
                arr[IPV6_INT_LEN - right.length + i] = completePart(right[i]);
            }
        }
        return String.join(":", arr);
    }

    // a group longer than four digits stays whole, for the hex parse to refuse it
    private static String completePart(String part) {
        // Pads by taking the last four characters of 0000 plus the part, e.g. 1 becomes 00001,
        // trimmed to 0001.
        return part.length() > HEX_GROUP_LEN ? part : ("0000" + part).substring(part.length());
    }
}
