/*
 * Strips the port from "ip:port" strings, either singly or across an array, and wraps IPv6
 * literals in square brackets based on an InetAddress IPv6 check.
 */
package com.huawei.aamonitor.util.network;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * 该类用于IP格式的转换，以及判断给定的IP地址，是ipv6格式还是ipv4格式
 *
 */
public final class IpFormatUtil {

    private IpFormatUtil() {
    }

    /**
     * 获取最终IPv地址 1、从格式为 ip:port 的字符串中提取ip(ipv6地址为 [2022:......]:port)
     *
     * @param ip ipv地址（带端口号）
     * @return ipv
     */
    public static String getRealIPFromIPPortFormat(String ip) {
        // Bracketed form: "[2022::1]:8080" yields "2022::1". Without a closing "]", substring
        // throws.
        if (ip.startsWith("[")) {
            return ip.substring(ip.indexOf('[') + 1, ip.indexOf(']'));
        } else if (ip.indexOf(':') != ip.lastIndexOf(':')) {
            // Several colons without brackets are read as IPv6 plus port, so "2022::1:8080" drops
            // only ":8080".
            return ip.substring(0, ip.lastIndexOf(':'));
        } else {
            return ip.trim().split(":")[0];
        }
    }

    /**
     * 移除服务器端口并获取实际 IP 地址
     *
     * @param servers 实际的服务器 IP 列表
     * @return 返回移除端口后的服务器实际 IP 地址
     */
    public static String[] removeServerPortWithResult(final String[] servers) {
        return Arrays.stream(servers)
                .map(IpFormatUtil::getRealIPFromIPPortFormat)
                .toArray(String[]::new);
    }

    /**
     * 判断输入的ip地址是否是IPV6格式
     *
     * @param inputIp ip地址
     * @return true：是ipv6         false：不是ipv6或地址无效
     */
    public static boolean isIpv6Address(String inputIp) {
        try {
            // getByName also resolves host names, so a name counts as IPv6 when its lookup returns
            // an IPv6 address.
            InetAddress address = InetAddress.getByName(inputIp);
            return address instanceof Inet6Address;
        } catch (UnknownHostException e) {
            // IP地址格式无效
            return false;
        }
    }

    /**
     *给ipv6地址加上[]
     */
    public static String getFormatIp(String realIp) {
        if (isIpv6Address(realIp)) {
            return "[" + realIp + "]";
        }
        return realIp;
    }
}
