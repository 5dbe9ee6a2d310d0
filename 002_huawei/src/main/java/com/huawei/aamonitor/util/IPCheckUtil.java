/*
 * Tells whether an address string is IPv6 and rewrites IPv6 text into Java's standard host-address
 * form. Both methods parse through InetAddress, and a failed parse is logged and treated as not
 * IPv6.
 */
package com.huawei.aamonitor.util;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IPCheckUtil
 *
 * IP地址校验工具类
 *
 */
public final class IPCheckUtil
{
    private static final Logger LOGGER = LoggerFactory.getLogger(IPCheckUtil.class);

    private IPCheckUtil()
    {
    }

    /**
     * 校验IP是否是IPV6
     *
     * @param inputIp 校验的ip
     * @return 是否是IPV6
     */
    public static boolean isIpv6Address(String inputIp)
    {
        try
        {
            // getByName accepts a literal address or a host name. A host name is resolved by
            // lookup, so the answer depends on what it resolves to.
            InetAddress inetAddress = InetAddress.getByName(inputIp);
            return inetAddress instanceof Inet6Address;
        }
        catch (UnknownHostException e)
        {
            LOGGER.error("validate ipv6 address failed.", e);
            return false;
        }
    }

    /**
     * 格式化IPv6地址
     *
     * @param ip String
     * @return String
     */
    public static String formatIpv6Addr(String ip)
    {
        // The input is returned unchanged when it is not IPv6 or when parsing fails.
        String formatIp = ip;
        if (isIpv6Address(ip))
        {
            try
            {
                InetAddress inetAddr = InetAddress.getByName(ip);
                // getHostAddress gives the uncompressed form, so "fe80::1" becomes
                // "fe80:0:0:0:0:0:0:1", the same text that interface listings produce.
                formatIp = inetAddr.getHostAddress();
            }
            catch (UnknownHostException e)
            {
                LOGGER.error("failed to format ipv6 address.", e);
            }
        }
        return formatIp;
    }
}
