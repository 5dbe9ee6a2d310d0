package com.huawei.baize.web.base.ipaddress;

import static com.huawei.baize.web.base.ipaddress.Ipv4AddrConstant.FIRST_C_ADDRESS_MAX;
import static com.huawei.baize.web.base.ipaddress.Ipv4AddrConstant.FIRST_LOOP_ADDRESS;
import static com.huawei.baize.web.base.ipaddress.Ipv4AddrConstant.IPV4_BIT_LEN;

import com.huawei.baize.base.regex.RegexExpression;
import com.huawei.baize.base.regex.RegexMatchUtils;

import java.util.regex.Pattern;

/**
 * <p/>
 * Description: provides CIDR/IP address matching checking.
 * <p/>
 */
public final class CidrCheckUtils {
    private CidrCheckUtils() {
    }

    /**
     * check cidr is correct.
     *
     * @param cidrDes cidr address, can NOT be null.
     * @return the judgment result.
     */
    public static boolean checkCidr(String cidrDes) {
        return RegexMatchUtils.matches(RegexExpression.IP_V4_CIDR_PATTERN, cidrDes);
    }

    /**
     * check IPv6 address cidr is correct.
     *
     * @param cidrDes IPv6 cidr address, can NOT be null.
     * @return the judgment result.
     */
    public static boolean checkCidrIpv6(String cidrDes) {
        return RegexMatchUtils.matches(RegexExpression.IP_V6_CIDR_PATTERN, cidrDes);
    }

    /**
     * check whether two subnets overlap.
     *
     * @param left  first subnet cidr.
     * @param right second subnet cidr.
     * @return true if two subnets overlap, otherwise false.
     */
    public static boolean isCidrOverlap(String left, String right) {
        // Malformed text throws here. Only a well-formed CIDR with host bits set comes back as
        // null and makes the result false.
        CidrInnerHelper.Cidr leftCidr = getValidBidr(left);
        CidrInnerHelper.Cidr rightCidr = getValidBidr(right);
        if (leftCidr == null || rightCidr == null) {
            return false;
        }
        int maskLen = Math.min(leftCidr.maskLen, rightCidr.maskLen);
        int mask = AddressConvertUtils.ipv4MaskLenToInt(maskLen);
        int leftIpInt = AddressConvertUtils.ipv4ToInt(leftCidr.ip);
        int rightIpInt = AddressConvertUtils.ipv4ToInt(rightCidr.ip);
        return (leftIpInt & mask) == (rightIpInt & mask);
    }

    /**
     * check gateway is correct, such as 192.168.10.100/24.
     *
     * @param cidrDes cidr address, can NOT be null.
     * @return the judgment result.
     */
    public static boolean checkGatewayCidr(String cidrDes) {
        // The pattern requires a "/len" suffix with len from 1 to 31. A bare address, /0 and /32
        // are all rejected.
        if (!Pattern.matches("(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]"
                        + "|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)(\\/([1-9]|[1-2]\\d|3[0-1]))$",
                cidrDes)){
            return false;
        }
        String[] parts = cidrDes.split("/");
        // This split and parse cannot fail, because the pattern above guarantees a single "/"
        // followed by digits.
        CidrInnerHelper.Cidr cidr = new CidrInnerHelper.Cidr(IpAddrType.IPV4, parts[0], Integer.parseInt(parts[1]));
        return passNetOrBroad(cidr) && checkFirst(cidr.ip);
    }

    private static boolean passNetOrBroad(CidrInnerHelper.Cidr cidr) {
        // A /31 has only two addresses, so neither is treated as a network or broadcast address.
        if (cidr.maskLen == 31) {
            return true;
        }
        int mask = AddressConvertUtils.ipv4MaskLenToInt(cidr.maskLen);
        int ip = AddressConvertUtils.ipv4ToInt(cidr.ip);
        int beginIp = ip & mask;
        return beginIp != ip
                && beginIp + (1 << (IPV4_BIT_LEN - cidr.maskLen)) - 1 != ip;
    }

    private static boolean checkFirst(String ip) {
        int first = AddressOperateUtils.getSegmentOfIpv4(ip, 0);
        // A first octet of 0, 127 or anything above 223 is rejected.
        return !(first == 0 || first == FIRST_LOOP_ADDRESS || first > FIRST_C_ADDRESS_MAX);
    }

    private static CidrInnerHelper.Cidr getValidBidr(String cidrAddress) {
        CidrInnerHelper.Cidr cidr = CidrInnerHelper.buildIpv4Cidr(cidrAddress);
        return check(cidr) ? cidr : null;
    }

    private static boolean check(CidrInnerHelper.Cidr cidr) {
        int ipInt = AddressConvertUtils.ipv4ToInt(cidr.ip);
        int mask = AddressConvertUtils.ipv4MaskLenToInt(cidr.maskLen);
        // The address passes only when masking leaves it unchanged, that is, when all of its host
        // bits are zero.
        return ipInt == (ipInt & mask);
    }
}
