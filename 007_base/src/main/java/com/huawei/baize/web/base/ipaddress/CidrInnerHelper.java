/*
 * Turns an "ip/len" CIDR string into a Cidr holder after a regex check, so scope and overlap code
 * can read the address and mask length directly. IPv6 input matching the mapped-address pattern is
 * tagged IPV6_MAP_IPV4 instead of IPV6.
 */
package com.huawei.baize.web.base.ipaddress;

import com.huawei.baize.base.common.Conditions;
import com.huawei.baize.base.regex.RegexMatchUtils;

/**
 * <p/>
 * Description: Cidr helper .
 * <p/>
 */
final class CidrInnerHelper {
    private static final String INVALID_IPV4_CIDR = "Invalid IPv4 CIDR address format.";
    private static final String INVALID_IPV6_CIDR = "Invalid IPv6 CIDR address format.";
    private static final String IPV4_MAPPING_IPV6_ADDRESS = "((((0|0000):){5})|(::))((f){4}|(F){4}:)(\\S)*";
    private static final String IPV4_MAPPING_ADDRESS_FEATURE = "ffff|FFFF";
    private static final String ZEROS = "0000";

    private CidrInnerHelper() {
    }

    /**
     * The regex check runs before the split, so parts[1] is present and numeric; otherwise
     * IllegalArgumentException is thrown first.
     */
    static Cidr buildIpv4Cidr(String cidrAddress) {
        Conditions.requireArgument(CidrCheckUtils.checkCidr(cidrAddress), INVALID_IPV4_CIDR);
        String[] parts = cidrAddress.split("/");
        return new Cidr(IpAddrType.IPV4, parts[0], Integer.parseInt(parts[1]));
    }

    static Cidr buildIpv6Cidr(String cidrAddress) {
        Conditions.requireArgument(CidrCheckUtils.checkCidrIpv6(cidrAddress), INVALID_IPV6_CIDR);
        String[] parts = cidrAddress.split("/");
        // The pattern is matched against the whole "ip/len" string, with the trailing \S* taking
        // the "/len" suffix.
        if (RegexMatchUtils.matches(IPV4_MAPPING_IPV6_ADDRESS,
                cidrAddress)) {
            return new Cidr(IpAddrType.IPV6_MAP_IPV4, parts[0],
                    Integer.parseInt(parts[1]));
        } else {
            return new Cidr(IpAddrType.IPV6, parts[0], Integer.parseInt(parts[1]));
        }
    }

    /**
     * Fields are package-private and read directly by the utilities; the ip text is kept exactly
     * as given.
     */
    static final class Cidr {
        IpAddrType type;

        String ip;

        int maskLen;

        public Cidr(IpAddrType type, String ip, int maskLen) {
            this.type = type;
            this.ip = ip;
            this.maskLen = maskLen;
        }

        public void setType(IpAddrType type) {
            this.type = type;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        public void setMaskLen(int maskLen) {
            this.maskLen = maskLen;
        }

    }
}
