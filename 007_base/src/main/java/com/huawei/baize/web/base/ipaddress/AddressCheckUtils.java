package com.huawei.baize.web.base.ipaddress;

import com.huawei.baize.base.regex.RegexExpression;
import com.huawei.baize.base.regex.RegexMatchUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * IP地址校验工具类
 */
public final class AddressCheckUtils {
    /**
     * Static-only utility; the private constructor keeps it from being instantiated.
     */
    private AddressCheckUtils() {

    }

    /**
     * 检查IPV4地址合法性
     *
     * @note 废弃警告：需要修改为
     * {@link AddressCheckUtils#checkIpv4(java.lang.String)}
     * @param ipv4 待检测的IPV4
     * @return 检测结果 true false
     */
    @Deprecated
    public static boolean checkIPV4(String ipv4) {
        return checkIpv4(ipv4);
    }

    /**
     * 检查IPV4地址合法性
     *
     * @param ipv4 待检测的IPV4
     * @return 检测结果 true false
     */
    public static boolean checkIpv4(String ipv4) {
        return RegexMatchUtils.matches(RegexExpression.IP_V4_PATTERN, ipv4);
    }

    /**
     * 检查IPV4地址是否可达
     *
     * @note 废弃警告：需要修改为
     * {@link AddressCheckUtils#checkReachableByIpv4(int, java.lang.String)}
     * @param timeOut    超时时间
     * @param addressStr 待检测的IPV4
     * @return 检测结果 true false
     * @throws IOException io异常
     */
    @Deprecated
    public static boolean checkReachableByIPv4(final int timeOut, final String addressStr) throws IOException {
        return checkReachableByIpv4(timeOut, addressStr);
    }

    /**
     * 检查IPV4地址是否可达
     *
     * @param timeOut    超时时间
     * @param addressStr 待检测的IPV4
     * @return 检测结果 true false
     * @throws IOException io异常
     */
    public static boolean checkReachableByIpv4(final int timeOut, final String addressStr) throws IOException {
        // The format check runs first, so strings that are not IPv4, such as host names, never
        // reach getByName and never trigger a name lookup. The timeout is in milliseconds, and
        // isReachable can throw IOException.
        return (checkIpv4(addressStr) && InetAddress.getByName(addressStr).isReachable(timeOut));
    }

    /**
     * 检查IPV6地址合法性
     *
     * @note 废弃警告：需要修改为
     * {@link AddressCheckUtils#checkIpv6(java.lang.String)}
     * @param ipV6 待检测的IPV6地址
     * @return 检测结果 true false
     */
    @Deprecated
    public static boolean checkIPV6(String ipV6) {
        return checkIpv6(ipV6);
    }

    /**
     * 检查IPV6地址合法性
     *
     * @param ipV6 待检测的IPV6地址
     * @return 检测结果 true false
     */
    public static boolean checkIpv6(String ipV6) {
        return RegexMatchUtils.matches(RegexExpression.IP_V6_PATTERN, ipV6);
    }

    /**
     * 检查子网掩码合法性
     *
     * @param subMask 待掩码
     * @return 检测结果 true false
     */
    public static boolean checkSubMask(String subMask) {
        return RegexMatchUtils.matches(RegexExpression.SUB_MASK_PATTERN, subMask);
    }

    /**
     * 检查IPv4单播地址合法性
     *
     * @param ipv4 待检测的IPv4地址
     * @return true/false
     */
    public static boolean checkUnicastIpv4Address(String ipv4) {
        // Unicast here means a first octet of 0..223. That range includes 0 and 127; 224 and above
        // are multicast or reserved.
        return checkIpv4(ipv4) && AddressOperateUtils.getSegmentOfIpv4(ipv4, 0) <= 223;
    }

    /**
     * 检查Pv4组播地址有效性
     *
     * @param ipv4 带检测的IPv4地址
     * @return true/false
     */
    public static boolean checkMulticastIpv4Address(String ipv4) {
        if (!checkIpv4(ipv4)) {
            return false;
        } else {
            int head = AddressOperateUtils.getSegmentOfIpv4(ipv4, 0);
            return head >= 224 && head <= 239;
        }
    }

    /**
     * 检查addr是否为A类地址
     *
     * @param ipv4 待检测的IPV4
     * @return 检测结果 true false
     */
    public static boolean checkIpv4A(String ipv4) {
        if (!checkIpv4(ipv4)) {
            return false;
        } else {
            int head = AddressOperateUtils.getSegmentOfIpv4(ipv4, 0);
            // The range is 1..126, leaving out 0 and the loopback block 127; 128 belongs to class
            // B.
            return head >= 1 && head <= 126;
        }
    }

    /**
     * 检查addr是否为B类地址
     *
     * @param ipv4 待ip地址
     * @return 检测结果 true false
     */
    public static boolean checkIpv4B(String ipv4) {
        if (!checkIpv4(ipv4)) {
            return false;
        } else {
            int head = AddressOperateUtils.getSegmentOfIpv4(ipv4, 0);
            return head >= 128 && head <= 191;
        }
    }

    /**
     * 检查addr是否为C类地址
     *
     * @param ipv4 待检测的IPV4
     * @return 检测结果 true false
     */
    public static boolean checkIpv4C(String ipv4) {
        if (!checkIpv4(ipv4)) {
            return false;
        } else {
            int head = AddressOperateUtils.getSegmentOfIpv4(ipv4, 0);
            return head >= 192 && head <= 223;
        }
    }

    /**
     * 检查addr是否为环回地址
     *
     * @param addr 待检测ip地址
     * @return 检测结果 true false
     */
    public static boolean checkIpv4LoopBack(String addr) {
        if (!checkIpv4(addr)) {
            return false;
        } else {
            int head = AddressOperateUtils.getSegmentOfIpv4(addr, 0);
            return head == 127;
        }
    }

    /**
     * 检查addr是否为E类地址
     *
     * @param ipv4 待ip地址
     * @return 检测结果 true false
     */
    public static boolean checkIpv4E(String ipv4) {
        if (!checkIpv4(ipv4)) {
            return false;
        } else {
            int head = AddressOperateUtils.getSegmentOfIpv4(ipv4, 0);
            // The range is 240..254, so an address starting with 255 is not counted as class E.
            return head >= 240 && head <= 254;
        }
    }

    /**
     * 检查addr是否为A类私有地址
     *
     * @param ipv4 待ip地址
     * @return 检测结果 true false
     */
    public static boolean checkIpv4APrivate(String ipv4) {
        if (!checkIpv4(ipv4)) {
            return false;
        } else {
            int head = AddressOperateUtils.getSegmentOfIpv4(ipv4, 0);
            return head == 10;
        }
    }

    /**
     * 检查addr是否为B类私有地址
     *
     * @param ipv4 待ip地址
     * @return 检测结果 true false
     */
    public static boolean checkIpv4BPrivate(String ipv4) {
        if (!checkIpv4(ipv4)) {
            return false;
        } else {
            int head = AddressOperateUtils.getSegmentOfIpv4(ipv4, 0);
            int second = AddressOperateUtils.getSegmentOfIpv4(ipv4, 1);
            boolean checked = head == 172;
            boolean checked2 = second >= 16 && second <= 31;
            return checked && checked2;
        }
    }

    /**
     * 检查addr是否为C类私有地址
     *
     * @param ipv4 待ip地址
     * @return 检测结果 true false
     */
    public static boolean checkIpv4CPrivate(String ipv4) {
        if (!checkIpv4(ipv4)) {
            return false;
        } else {
            int head = AddressOperateUtils.getSegmentOfIpv4(ipv4, 0);
            int second = AddressOperateUtils.getSegmentOfIpv4(ipv4, 1);
            boolean checked = head == 192;
            boolean checked2 = second == 168;
            return checked && checked2;
        }
    }

    /**
     * 检查IPv4地址是否在cidr表示的子网内
     *
     * @param ip   ip地址
     * @param cidr cidr字符串，示例：10.10.10.10/24
     * @return 检查结果
     */
    public static boolean isIpInSubnet(String ip, String cidr) {
        if (!checkIpv4(ip)) {
            return false;
        }
        if (!CidrCheckUtils.checkCidr(cidr)) {
            return false;
        }
        CidrInnerHelper.Cidr c = CidrInnerHelper.buildIpv4Cidr(cidr);
        int subnet = AddressConvertUtils.ipv4ToInt(c.ip);
        // Builds a mask with the top maskLen bits set. For example, /24 shifts by 32 - 24 = 8,
        // giving 0xFFFFFF00.
        int mask = 0XFFFFFFFF << (32 - c.maskLen);
        int addressInt = AddressConvertUtils.ipv4ToInt(ip);
        return (subnet & mask) == (addressInt & mask);
    }

    /**
     * 检查两个IPv4地址是否在同一个子网内
     *
     * @param ip1 ipv4地址
     * @param ip2 另一个ipv4地址
     * @param sub 子网掩码
     * @return 检测结果
     */
    public static boolean checkIpv4SameSubNet(String ip1, String ip2, String sub) {
        // The same mask is applied to both addresses.
        return checkIpv4SameSubNet(ip1, sub, ip2, sub);
    }

    /**
     * 检查两个IPv4地址是否在同一个子网内
     *
     * @param ip1 ipv4地址
     * @param ip2 另一个ipv4地址
     * @param sub1 子网掩码
     * @param sub2 子网掩码
     * @return 检测结果
     */
    public static boolean checkIpv4SameSubNet(String ip1, String sub1, String ip2, String sub2) {
        if (!checkIpv4(ip1) || !checkIpv4(ip2)) {
            return false;
        } else {
            int ip1Int = AddressConvertUtils.ipv4ToInt(ip1);
            int ip2Int = AddressConvertUtils.ipv4ToInt(ip2);
            int sub1Int = AddressConvertUtils.ipv4ToInt(sub1);
            int sub2Int = AddressConvertUtils.ipv4ToInt(sub2);
            return (ip1Int & sub1Int) == (ip2Int & sub2Int);
        }
    }

    /**
     * 检查两个IPv6地址是否在同一个子网内
     *
     * @param ipV6 cidr格式的ipv6地址
     * @param ipV62 另一个cidr格式的ipv6地址
     * @return 检测结果
     * @throws UnknownHostException 地址解析异常
     */
    public static boolean checkIpv6SameSubNet(String ipV6, String ipV62) throws UnknownHostException {
        boolean isSub = false;
        if (!CidrCheckUtils.checkCidrIpv6(ipV6) || !CidrCheckUtils.checkCidrIpv6(ipV62)) {
            return isSub;
        }
        String neIpPrefix = AddressOperateUtils.getPrefixFromIpv6(ipV6);
        String ipPrefix = AddressOperateUtils.getPrefixFromIpv6(ipV62);
        // Exact string equality of the two prefixes returned by getPrefixFromIpv6.
        return neIpPrefix.equals(ipPrefix);
    }
}
