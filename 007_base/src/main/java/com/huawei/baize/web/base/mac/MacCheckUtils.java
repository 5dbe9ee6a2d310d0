package com.huawei.baize.web.base.mac;

import java.util.regex.Pattern;

/**
 * MAC 地址工具类
 */
public final class MacCheckUtils {
    private MacCheckUtils() {
    }

    // MAC 地址的正则表达式, 支持 "-" 隔开和 ":" 隔开以及无分隔符
    private static final String MAC_REG =
        "\\b[0-9A-Fa-f]{2}([-:]?)(?:[0-9A-Fa-f]{2}\\1){4}[0-9A-Fa-f]{2}\\b";

    /**
     * FF-FF-FF-FF-FF-FF has its lowest first-octet bit set, so checkMulticastMac also returns true
     * for it.
     */
    private static final String BROADCAST_MAC_REGEX =
        "\\b[Ff]{2}([-:]?)(?:[Ff]{2}\\1){4}[Ff]{2}\\b";

    private static final int HEX_RADIX = 16;

    private static final int HEX_BYTE_WIDTH = 2;

    /**
     * 校验是否为MAC地址
     *
     * @param mac mac地址
     * @return true 表示校验成功 false 表示校验失败
     */
    public static boolean checkMac(String mac) {
        // The backreference makes every separator repeat the first one, so "00-1A:2B-3C-4D-5E"
        // fails. Pattern.matches needs the whole string to match.
        return mac != null && Pattern.matches(MAC_REG, mac);
    }

    /**
     * 校验是否为单播MAC地址
     *
     * @param mac mac地址
     * @return true 表示校验成功 false 表示校验失败
     */
    public static boolean checkUnicastMac(String mac) {
        boolean valid = checkMac(mac);
        if (valid) {
            int firstByte = getFirstByte(mac);
            // The lowest bit of the first octet decides the type: "00" gives 0 (unicast), "01"
            // gives 1 (multicast).
            return (firstByte & 1) == 0;
        }
        return false;
    }

    /**
     * 校验是否为组播MAC地址
     *
     * @param mac mac地址
     * @return true 表示校验成功 false 表示校验失败
     */
    public static boolean checkMulticastMac(String mac) {
        boolean valid = checkMac(mac);
        if (valid) {
            int firstByte = getFirstByte(mac);
            return (firstByte & 1) != 0;
        }
        return false;
    }

    /**
     * 校验是否为广播MAC地址
     *
     * @param mac mac地址
     * @return true 表示校验成功 false 表示校验失败
     */
    public static boolean checkBroadcastMac(String mac) {
        return mac != null && Pattern.matches(BROADCAST_MAC_REGEX, mac);
    }

    /**
     * Only call after checkMac passes, so the first two characters are hex digits and parseInt
     * cannot throw.
     */
    private static int getFirstByte(String mac) {
        return Integer.parseInt(mac.substring(0, HEX_BYTE_WIDTH), HEX_RADIX);
    }
}
