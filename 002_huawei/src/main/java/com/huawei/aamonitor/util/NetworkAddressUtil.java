/*
 * Lists this host's non-loopback interface addresses as text and tests whether a given address is
 * one of them. isMyNodeIp normalizes IPv6 input through IPCheckUtil so it matches the host-address
 * form that the listing produces. The match is exact string equality against that list.
 */
package com.huawei.aamonitor.util;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NetworkAddressUtil
{
    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkAddressUtil.class);

    private NetworkAddressUtil()
    {
    }

    /**
     * 获取本机非回环网络地址
     *
     * @return addrList
     */
    public static List<String> getNetworkAddress()
    {
        List<String> result = new ArrayList<>();
        try
        {
            Enumeration<NetworkInterface> netInterfaces = NetworkInterface.getNetworkInterfaces();
            if (netInterfaces == null)
            {
                // A null interface enumeration yields an empty list rather than null.
                return result;
            }
            while (netInterfaces.hasMoreElements())
            {
                NetworkInterface ni = netInterfaces.nextElement();
                Enumeration<InetAddress> addresses = ni.getInetAddresses();
                while (addresses.hasMoreElements())
                {
                    InetAddress ip = addresses.nextElement();
                    if (!ip.isLoopbackAddress()) // 除回环ip以外的ipv4和ipv6地址
                    {
                        // IPv4 addresses are added directly. IPv6 addresses are handled in the
                        // branch below.
                        if (ip instanceof Inet6Address)
                        {
                            if (ip.getHostAddress().contains("%"))
                            {
                                // Only IPv6 text carrying a scope suffix is added, with the suffix
                                // cut off. For example, "fe80:0:0:0:0:0:0:1%eth0" becomes
                                // "fe80:0:0:0:0:0:0:1". IPv6 text without '%' is not added.
                                String v6Ip = ip.getHostAddress().split("%")[0];
                                result.add(v6Ip);
                            }
                        }
                        else
                        {
                            result.add(ip.getHostAddress());
                        }
                    }
                }
            }
            return result;
        }
        catch (SocketException e)
        {
            LOGGER.error("getNetworkAddress is error:", e);
            // Callers must handle null here as distinct from an empty list. isMyNodeIp treats both
            // as "not mine".
            return null;
        }
    }

    /**
     * 判断ip是否属于自己
     *
     * @param ip ip地址
     * @return 是否是自身的ipNode
     */
    public static boolean isMyNodeIp(String ip)
    {
        List<String> networkAddressList = getNetworkAddress();
        String formatIp = ip;
        // isIpv6Address is evaluated twice, here and inside formatIpv6Addr, and each time it may
        // trigger a name lookup for host names.
        if (IPCheckUtil.isIpv6Address(ip))
        {
            formatIp = IPCheckUtil.formatIpv6Addr(ip);
        }

        LOGGER.warn("ipNode is {}", formatIp);
        LOGGER.warn("networkAddressList is {}", networkAddressList);
        if (networkAddressList == null || networkAddressList.isEmpty())
        {
            LOGGER.error("networkAddressList is empty, please check!");
            return false;
        }
        for (String networkAddress : networkAddressList)
        {
            // The comparison is case-sensitive text equality, so both sides need the same
            // host-address form to match.
            if (networkAddress.equals(formatIp))
            {
                LOGGER.warn("ipNode:{} is myself ipNode.", formatIp);
                return true;
            }
        }

        LOGGER.warn("ipNode:{} is not myself ipNode.", formatIp);
        return false;
    }
}
