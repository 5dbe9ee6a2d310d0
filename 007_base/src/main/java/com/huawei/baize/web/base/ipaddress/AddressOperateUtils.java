package com.huawei.baize.web.base.ipaddress;

import static com.huawei.baize.web.base.ipaddress.Ipv4AddrConstant.IPV4_BIT_LEN;

import com.huawei.baize.base.array.ArrayConcatUtils;
import com.huawei.baize.base.common.Conditions;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IP operate Utils.
 * 1. client Ip check <br/>
 * 2. connection check <br/>
 * 3. subnet mask <br/>
 * 4. match <br/>
 */
public final class AddressOperateUtils {

    private static final Logger log = LoggerFactory.getLogger(AddressOperateUtils.class);

    private static final String INVALID_IPV4 = "Invalid Ipv4 address format.";

    private static final String INVALID_SUB_MASK = "Invalid subMask address format.";

    private static final String INVALID_SUB_MASK_INT = "Invalid subMask length, must be in [0,32].";

    private static final String INVALID_INDEX = "The index must be in [0,4)";

    private static final String CIDR_SEPARATOR = "/";

    private static final int EXTRACT_EIGHT = 0xff;

    private static final int IPV4_ARRAY_LEN = 4;

    private AddressOperateUtils() {
    }

    /**
     * getPartFromIPv4.
     * getSegmentOfIpv4(param1 : an string ipv4, param2: index)
     * return: Extract an octet in an ipv4 address
     * Example： getSegmentOfIpv4("A.B.C.D", 0) -> If the index is 0 then it returns A
     * <br/>
     * getSegmentOfIpv4("192.168.1.1", 0) -> means that if the index is 0 then the number returned is 192
     *
     * <br/>
     * 192 = A
     * 168 = B
     * 1 = C
     * 1 = D(LSB)
     */
    @Deprecated
    public static int getPartFromIPv4(String ip, int index) {
        return getSegmentOfIpv4(ip, index);
    }

    /**
     * Index 0 is the leftmost octet; index must be 0 to 3.
     */
    public static int getSegmentOfIpv4(String ip, int index) {
        Conditions.requireArgument(AddressCheckUtils.checkIpv4(ip), INVALID_IPV4);
        Conditions.requireArgument(index >= 0 && index < IPV4_ARRAY_LEN, INVALID_INDEX);
        String normalization = AddressConvertUtils.normalizeIpv4(ip);
        String[] address = normalization.split("\\.");
        return Integer.parseInt(address[index]);
    }

    /**
     * getReachableIPv4.
     * return: Returns the first reachable Ip of the IPs passed in
     * If no Ip is reachable, an empty string is returned
     *
     * param 1 : timeout
     * param 2 : ip pools
     */
    @Deprecated
    public static String getReachableIPv4(int timeOut, String... ips) throws IOException {
        return getReachableIpv4(timeOut, ips);
    }

    /**
     * Tries addresses in the order given and returns the first reachable one. With no arguments,
     * or none reachable, it returns "".
     */
    public static String getReachableIpv4(int timeOut, String... ips) throws IOException {
        for (String ip : ips) {
            if (AddressCheckUtils.checkReachableByIpv4(timeOut, ip)) {
                return ip;
            }
        }
        return "";
    }

    /**
     * getPrefixFromIPV6.
     * Example： getPrefixFromIPV6(1::1/32) -> 1::/32
     */
    @Deprecated
    public static String getPrefixFromIPV6(String cidrAddress) throws UnknownHostException {
        return getPrefixFromIpv6(cidrAddress);
    }

    /**
     * getMaskedAddress reads 16 bytes, so a mapped IPv4 address that parses to 4 bytes gets the
     * mapping prefix prepended first. The mask length is appended after compression.
     */
    public static String getPrefixFromIpv6(String cidrAddress) throws UnknownHostException {
        CidrInnerHelper.Cidr cidr = CidrInnerHelper.buildIpv6Cidr(cidrAddress);
        byte[] values = AddressConvertUtils.ipToByteArray(cidr.ip);
        if (cidr.type == IpAddrType.IPV6_MAP_IPV4 && values.length == IPV4_ARRAY_LEN) {
            values = ArrayConcatUtils.concatAll(Ipv6AddrConstant.IPV6_MAP_IPV4_PREFIX_ARRAY, values);
        }
        return AddressCompressUtils.compressIpv6(AddressConvertUtils.byteArrayToIpV6Normal(
            getMaskedAddress(cidr.maskLen, values))) + "/" + cidr.maskLen;
    }

    /**
     * getPrefixFromIPV4.
     * param : an IPV4
     * return: return subnet prefix
     * Example： getPrefixFromIPV4(192.168.1.1/24) -> 192.168.1.0/24
     */
    @Deprecated
    public static String getPrefixFromIPV4(String cidrAddress) {
        return getPrefixFromIpv4(cidrAddress);
    }

    @Deprecated
    public static String getPrefixFromIPV4(String ip, String subMask) {
        return getPrefixFromIpv4(ip, subMask);
    }

    @Deprecated
    public static String getPrefixFromIPV4(String ip, int maskLen) {
        return getPrefixFromIpv4(ip, maskLen);
    }

    public static String getPrefixFromIpv4(String cidrAddress) {
        CidrInnerHelper.Cidr cidr = CidrInnerHelper.buildIpv4Cidr(cidrAddress);
        long ipLong = AddressConvertUtils.ipv4ToLong(cidr.ip);
        long maskLong = AddressConvertUtils.ipv4MaskLenToLong(cidr.maskLen);
        return AddressConvertUtils.longToIpv4(ipLong & maskLong) + CIDR_SEPARATOR + cidr.maskLen;
    }

    /**
     * Unlike the CIDR overload, this returns the bare address without "/len".
     */
    public static String getPrefixFromIpv4(String ip, String subMask) {
        Conditions.requireArgument(AddressCheckUtils.checkIpv4(ip), INVALID_IPV4);
        Conditions.requireArgument(AddressCheckUtils.checkSubMask(subMask), INVALID_SUB_MASK);
        String normalization = AddressConvertUtils.normalizeIpv4(ip);
        long ipLong = AddressConvertUtils.ipv4ToLong(normalization);
        long maskLong = AddressConvertUtils.ipv4ToLong(subMask);
        return AddressConvertUtils.longToIpv4(ipLong & maskLong);
    }

    /**
     * The range check on maskLen happens inside ipv4MaskLenToIp.
     */
    public static String getPrefixFromIpv4(String ip, int maskLen) {
        String mask = AddressConvertUtils.ipv4MaskLenToIp(maskLen);
        return getPrefixFromIpv4(ip, mask);
    }

    /**
     * The result is always 16 bytes, so values must hold at least 16.
     */
    private static byte[] getMaskedAddress(int maskLen, byte[] values) {
        byte[] mask = getMaskPrefixArray(maskLen);
        byte[] ips = new byte[mask.length];
        for (int i = 0; i < ips.length; i++) {
            ips[i] = (byte) (values[i] & mask[i]);
        }
        return ips;
    }

    /**
     * Sets whole 0xFF bytes, then one partial byte. Example: 20 -> 2 full bytes, then (0xFF << 4)
     * cast to byte = 0xF0. bits is nonzero only below 128, so mask[bytes] stays in range.
     */
    private static byte[] getMaskPrefixArray(int prefixLength) {
        int bytes = prefixLength / 8;
        int bits = prefixLength % 8;
        byte[] mask = new byte[16];
        for (int i = 0; i < 16; i++) {
            if (i >= bytes) {
                mask[i] = 0;
            } else {
                mask[i] = (byte) 0xFF;
            }
        }
        if (bits > 0) {
            mask[bytes] = (byte) (EXTRACT_EIGHT << (8 - bits));
        }
        return mask;
    }

    /**
     * getMaskLenFromIPV4.
     * param 1: client monitoring domain IP-start
     * param 2: client monitoring domain IP-end
     * return: Returns the length of the common bit prefix
     * Example：  getMaskLenFromIPV4(192.168.1.0, 192.168.2.0) -> 22
     */
    @Deprecated
    public static int getMaskLenFromIPV4(String fromIp, String endIp) {
        return getMaskLenFromIpv4(fromIp, endIp);
    }

    /**
     * The common prefix of the two 32-bit strings gives the length. Example: third octets 00000001
     * and 00000010 share 6 bits, so 16 + 6 = 22. Equal addresses give 32.
     */
    public static int getMaskLenFromIpv4(String fromIp, String endIp) {
        Conditions.requireArgument(AddressCheckUtils.checkIpv4(fromIp), INVALID_IPV4);
        Conditions.requireArgument(AddressCheckUtils.checkIpv4(endIp), INVALID_IPV4);
        String nFromIp = AddressConvertUtils.normalizeIpv4(fromIp);
        String nEndIp = AddressConvertUtils.normalizeIpv4(endIp);
        String fromBits = AddressConvertUtils.ipv4ToBits(nFromIp);
        String endBits = AddressConvertUtils.ipv4ToBits(nEndIp);
        return StringUtils.getCommonPrefix(fromBits, endBits).length();
    }

    /**
     * getIPV4Count.
     * param1: mask len
     * return: returns how many IPs to configure
     */
    @Deprecated
    public static long getIPV4Count(int maskLen) {
        return getIpv4Capacity(maskLen);
    }

    /**
     * Uses a long because /0 gives 2^32 = 4294967296, which overflows int. /24 -> 256. The count
     * includes every address in the block.
     */
    public static long getIpv4Capacity(int maskLen) {
        Conditions.requireArgument(maskLen >= 0 && maskLen <= IPV4_BIT_LEN, INVALID_SUB_MASK_INT);
        return 1L << (IPV4_BIT_LEN - maskLen);
    }

    /**
     * Compare two IPV6 addresses.
     *
     * @param ip1 IP address 1
     * @param ip2 IP address 2
     * @return comparison result of the complete forms of the two addresses
     */
    public static int compareIpv6(String ip1, String ip2) {
        // Compares the completed strings lexicographically, not as numbers.
        String completeIp1 = AddressCompressUtils.completeIpv6(ip1);
        String completeIp2 = AddressCompressUtils.completeIpv6(ip2);
        return completeIp1.compareTo(completeIp2);
    }

    /**
     * Compare two IPV6 addresses containing subnet masks.
     *
     * @param ip1 IP address 1
     * @param ip2 IP address 2
     * @return comparison result of the complete forms of the two addresses
     */
    public static int compareCidrIpv6(String ip1, String ip2) {
        String completeIp1 = AddressCompressUtils.completeCidrIpv6(ip1);
        String completeIp2 = AddressCompressUtils.completeCidrIpv6(ip2);
        return completeIp1.compareTo(completeIp2);
    }

    /**
     * Sort by IPV6 address.
     *
     * @param ipv6s array of IPV6 addresses
     */
    public static void sortIpv6(String[] ipv6s) {
        if (ipv6s == null || ipv6s.length == 0) {
            return;
        }
        Arrays.sort(ipv6s, AddressOperateUtils::compareIpv6);
    }

    /**
     * Sort an array of IPV6 addresses containing subnet masks.
     *
     * @param ipv6s array of IPV6 addresses
     */
    public static void sortCidrIpv6(String[] ipv6s) {
        if (ipv6s == null || ipv6s.length == 0) {
            return;
        }
        Arrays.sort(ipv6s, AddressOperateUtils::compareCidrIpv6);
    }

    /**
     * Evaluating whether two IPV6 addresses are in the same subnet.
     *
     * @param ip1 IP address 1
     * @param ip2 IP address 2
     * @return True: in the same subnet, false: not in the same subnet
     * @throws UnknownHostException an IP address fails to be parsed
     */
    public static boolean isIpv6InSameSubnet(String ip1, String ip2) throws UnknownHostException {
        // Each address carries its own mask length, and the compared prefixes include "/len".
        // Inputs with different lengths are therefore never equal.
        return getPrefixFromIpv6(ip1).equals(getPrefixFromIpv6(ip2));
    }
}
