package com.huawei.baize.web.base.ipaddress;

/**
 * Description: Enum which defines type of IP address.
 */
public enum IpAddrType {
    IPV4,
    IPV6,
    /**
     * buildIpv6Cidr picks this value when the address matches the IPv4-mapped pattern.
     */
    IPV6_MAP_IPV4;

}
