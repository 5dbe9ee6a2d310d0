package com.huawei.baize.web.base.ipaddress;

import static com.huawei.baize.web.base.ipaddress.Ipv4AddrConstant.IPV4_BIT_LEN;

import com.huawei.baize.base.common.Conditions;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p/>
 * Description: calculate IP address scale by IP mask of CIDR.
 * <p/>
 */
public final class AddressScopeUtils {
    private static final Logger log = LoggerFactory.getLogger(AddressScopeUtils.class);
    private static final String INVALID_IPV4 = "Invalid Ipv4 address format.";
    private static final String INVALID_SUB_MASK = "Invalid subMask address format.";
    private static final String INVALID_SUB_MASK_INT = "Invalid subMask length, must be in [0,32].";
    private static final String INVALID_IPV6 = "Invalid Ipv6 address format.";

    private AddressScopeUtils() {
    }

    /**
     * get the beginning ip address and ending ip address with the ip and subMask.
     * eg: getIpv4IntScope("10.10.133.3","255.255.0.0")
     * return [168427520,168493055] (corresponding to one ipv4 address 10.10.0.0 to 10.10.255.255 )
     *
     * @param ip      The valid Ipv4 address, not null.
     * @param subMask The valid Ipv4 address, not null.
     * @return int[] a array with 2 int numbers, first number is beginning ip address, last number is ending ip address.
     * @throws IllegalArgumentException The param is null or ip/subMask is invalid address.
     * @Deprecated replace by {@link AddressScopeUtils#getIpv4IntScope(String, String)} .
     */
    @Deprecated
    public static int[] getIPV4IntScope(String ip, String subMask) {
        return getIpv4IntScope(ip, subMask);
    }

    /**
     * get the beginning ip address and ending ip address with cidr.
     * eg: getIpv4IntScope("10.10.0.0/16")
     * return [168427520,168493055] (corresponding ipv4 address 10.10.0.0 to 10.10.255.255 )
     *
     * @param cidrAddress The valid Ipv4 ip and CIDR, not null.
     * @return int[] a array with 2 int numbers, first number is beginning ip address,
     * last number is ending ip address.
     * @throws IllegalArgumentException The param is null or ip/subMask is invalid address.
     * @Deprecated replace by {@link AddressScopeUtils#getIpv4IntScope(String)} .
     */
    @Deprecated
    public static int[] getIPV4IntScope(String cidrAddress) {
        return getIpv4IntScope(cidrAddress);
    }

    /**
     * get the beginning ip address and ending ip address with the ip and subMask.
     * eg: getIpv4IntScope("10.10.133.3","255.255.0.0")
     * return [168427520,168493055] (corresponding to one ipv4 address 10.10.0.0 to 10.10.255.255 )
     *
     * @param ip      The valid Ipv4 address, not null.
     * @param subMask The valid Ipv4 address, not null.
     * @return int[] a array with 2 int numbers, first number is beginning ip address, last number is ending ip address.
     * @throws IllegalArgumentException The param is null or ip/subMask is invalid address.
     */
    public static int[] getIpv4IntScope(String ip, String subMask) {
        // Both inputs are checked before any conversion, so a bad address or mask fails here with
        // IllegalArgumentException instead of inside the converters.
        Conditions.requireArgument(AddressCheckUtils.checkIpv4(ip), INVALID_IPV4);
        Conditions.requireArgument(AddressCheckUtils.checkSubMask(subMask), INVALID_SUB_MASK);
        ip = AddressConvertUtils.normalizeIpv4(ip);
        int ipInt = AddressConvertUtils.ipv4ToInt(ip);
        int maskInt = AddressConvertUtils.ipv4ToInt(subMask);
        int netIP = ipInt & maskInt;
        // The 32-bit all-ones value minus the mask leaves exactly the host bits, e.g. 0xFFFFFFFF -
        // 0xFFFF0000 = 0x0000FFFF = 65535.
        int hostScope = AddressConvertUtils.ipv4MaskLenToInt(IPV4_BIT_LEN) - maskInt;
        // netIP has zero host bits and hostScope has only host bits, so this addition never
        // carries and acts as a bitwise OR: 168427520 + 65535 = 168493055.
        return new int[]{netIP, netIP + hostScope};
    }

    /**
     * get the beginning ip address and ending ip address with cidr.
     * eg: getIpv4IntScope("10.10.0.0/16")
     * return [168427520,168493055] (corresponding ipv4 address 10.10.0.0 to 10.10.255.255 )
     *
     * @param cidrAddress The valid Ipv4 ip and CIDR, not null.
     * @return int[] a array with 2 int numbers, first number is beginning ip address,
     * last number is ending ip address.
     * @throws IllegalArgumentException The param is null or ip/subMask is invalid address.
     */
    public static int[] getIpv4IntScope(String cidrAddress) {
        // buildIpv4Cidr throws IllegalArgumentException when the text is not "a.b.c.d/len", so no
        // null check is needed after it.
        CidrInnerHelper.Cidr cidr = CidrInnerHelper.buildIpv4Cidr(cidrAddress);
        // The prefix length is turned back into a dotted mask so that all three overloads share
        // the same checks and arithmetic.
        String subMask = AddressConvertUtils.ipv4MaskLenToIp(cidr.maskLen);
        return getIpv4IntScope(cidr.ip, subMask);
    }

    /**
     * get the beginning ip address and ending ip address with the ip and subMask.
     * eg: getIpv4Scope("10.10.133.3","255.255.0.0")
     * return [10.10.0.0,10.10.255.255] (corresponding to one ipv4 address 10.10.0.0 to 10.10.255.255 )
     *
     * @param ip      The valid Ipv4 address, not null.
     * @param subMask The valid Ipv4 address, not null.
     * @return String[] a array with 2 IP numbers, first number is beginning ip address,
     * last number is ending ip address.
     * @throws IllegalArgumentException The param is null or ip/subMask is invalid address.
     * @Deprecated replace by {@link AddressScopeUtils#getIpv4Scope(String, String)} .
     */
    @Deprecated
    public static String[] getIPV4Scope(String ip, String subMask) {
        return getIpv4Scope(ip, subMask);
    }

    /**
     * get the beginning ip address and ending ip address with the ip and mask length of subMask.
     * eg: getIpv4Scope("10.10.133.3",16)
     * return [10.10.0.0,10.10.255.255] (corresponding to one ipv4 address 10.10.0.0 to 10.10.255.255 )
     *
     * @param ip      The valid Ipv4 address, not null.
     * @param maskLen The value of mask length for subMask of ipv4,in the interval [0,32], not null.
     * @return String[] a array with 2 IP numbers, first number is beginning ip address, last number is ending ip address.
     * @throws IllegalArgumentException The param is null,ip is invalid address or the length of subMask not in [0,32].
     * @Deprecated replace by {@link AddressScopeUtils#getIpv4Scope(String, int)} .
     */
    @Deprecated
    public static String[] getIPV4Scope(String ip, int maskLen) {
        return getIpv4Scope(ip, maskLen);
    }

    /**
     * get the beginning ip address and ending ip address with cidr.
     * eg: getIpv4Scope("10.10.0.0/16")
     * return [10.10.0.0,10.10.255.255] (corresponding ipv4 address 10.10.0.0 to 10.10.255.255 )
     *
     * @param cidrAddress The valid Ipv4 ip and CIDR, not null.
     * @return String[] a array with 2 IP numbers, first number is beginning ip address.
     * last number is ending ip address.
     * @throws IllegalArgumentException The param is null or ip/subMask is invalid address.
     * @Deprecated replace by {@link AddressScopeUtils#getIpv4Scope(String)} .
     */
    @Deprecated
    public static String[] getIPV4Scope(String cidrAddress) {
        return getIpv4Scope(cidrAddress);
    }

    /**
     * get the beginning ip address and ending ip address with the ip and subMask.
     * eg: getIpv4Scope("10.10.133.3","255.255.0.0")
     * return [10.10.0.0,10.10.255.255] (corresponding to one ipv4 address 10.10.0.0 to 10.10.255.255 )
     *
     * @param ip      The valid Ipv4 address, not null.
     * @param subMask The valid Ipv4 address, not null.
     * @return String[] a array with 2 IP numbers, first number is beginning ip address,
     * last number is ending ip address.
     * @throws IllegalArgumentException The param is null or ip/subMask is invalid address.
     */
    public static String[] getIpv4Scope(String ip, String subMask) {
        // Validation happens in getIpv4IntScope; this method only formats the two numbers as
        // dotted addresses.
        int[] ipIntArr = getIpv4IntScope(ip, subMask);
        return new String[]{
                AddressConvertUtils.intToIpv4(ipIntArr[0]),
                AddressConvertUtils.intToIpv4(ipIntArr[1])};
    }

    /**
     * get the beginning ip address and ending ip address with the ip and mask length of subMask.
     * eg: getIpv4Scope("10.10.133.3",16)
     * return [10.10.0.0,10.10.255.255] (corresponding to one ipv4 address 10.10.0.0 to 10.10.255.255 )
     *
     * @param ip      Represents a valid Ipv4 address, not null.
     * @param maskLen represents a value of mask length for subMask of ipv4,
     *                in the interval [0,32], not null.
     * @return String[] a array with 2 IP numbers, first number is beginning ip address, last number is ending ip address.
     * @throws IllegalArgumentException The param is null,ip is invalid address or the length of subMask not in [0,32].
     */
    public static String[] getIpv4Scope(String ip, int maskLen) {
        // The range is checked here because the length is converted into a mask string before any
        // other validation runs.
        Conditions.requireArgument(maskLen >= 0 && maskLen <= IPV4_BIT_LEN, INVALID_SUB_MASK_INT);
        String intToIpv4 = AddressConvertUtils.ipv4MaskLenToIp(maskLen);
        return getIpv4Scope(ip, intToIpv4);
    }

    /**
     * get the beginning ip address and ending ip address with cidr.
     * eg: getIpv4Scope("10.10.0.0/16")
     * return [10.10.0.0,10.10.255.255] (corresponding ipv4 address 10.10.0.0 to 10.10.255.255 )
     *
     * @param cidrAddress The valid Ipv4 ip and CIDR, not null.
     * @return String[] a array with 2 IP numbers, first number is beginning ip address.
     * last number is ending ip address.
     * @throws IllegalArgumentException The param is null or ip/subMask is invalid address.
     */
    public static String[] getIpv4Scope(String cidrAddress) {
        CidrInnerHelper.Cidr cidr = CidrInnerHelper.buildIpv4Cidr(cidrAddress);
        String subMask = AddressConvertUtils.ipv4MaskLenToIp(cidr.maskLen);
        return getIpv4Scope(cidr.ip, subMask);
    }

    /**
     * get the begining ip address and ending ip address with the ip and subMask.
     * eg: getIpv4LongScope("10.10.133.3","255.255.0.0")
     * return [168427520,168493055] (corresponding to one ipv4 address 10.10.0.0 to 10.10.255.255 )
     *
     * @param ip      Represents a valid Ipv4 address, not null.
     * @param subMask Represents a valid Ipv4 address, not null.
     * @return long[] a array with 2 long numbers,first number is beginning ip address,
     * last number is ending ip address.
     * @throws IllegalArgumentException The param is null or ip/subMask is invalid address.
     * @Deprecated replace by {@link AddressScopeUtils#getIpv4LongScope(String, String)} .
     */
    @Deprecated
    public static long[] getIPV4LongScope(String ip, String subMask) {
        return getIpv4LongScope(ip, subMask);
    }

    /**
     * get the beginning ip address and ending ip address with cidr.
     * eg: getIpv4LongScope("10.10.0.0/16")
     * return [168427520,168493055] (corresponding ipv4 address 10.10.0.0 to 10.10.255.255 )
     *
     * @param cidrAddress The valid Ipv4 ip and CIDR, not null.
     * @return long[] a array with 2 long numbers,first number is beginning ip address,
     * last number is ending ip address.
     * @throws IllegalArgumentException The param is null or ip/subMask is invalid address.
     * @Deprecated replace by {@link AddressScopeUtils#getIpv4LongScope(String)} .
     */
    @Deprecated
    public static long[] getIPV4LongScope(String cidrAddress) {
        return getIpv4LongScope(cidrAddress);
    }

    /**
     * get the begining ip address and ending ip address with the ip and subMask.
     * eg: getIpv4LongScope("10.10.133.3","255.255.0.0")
     * return [168427520,168493055] (corresponding to one ipv4 address 10.10.0.0 to 10.10.255.255 )
     *
     * @param ip      Represents a valid Ipv4 address, not null.
     * @param subMask Represents a valid Ipv4 address, not null.
     * @return long[] a array with 2 long numbers,first number is beginning ip address,
     * last number is ending ip address.
     * @throws IllegalArgumentException The param is null or ip/subMask is invalid address.
     */
    public static long[] getIpv4LongScope(String ip, String subMask) {
        // These are the same checks as in the int version and must stay in step with them, so that
        // both methods accept the same inputs.
        Conditions.requireArgument(AddressCheckUtils.checkIpv4(ip), INVALID_IPV4);
        Conditions.requireArgument(AddressCheckUtils.checkSubMask(subMask), INVALID_SUB_MASK);
        ip = AddressConvertUtils.normalizeIpv4(ip);
        long ipLong = AddressConvertUtils.ipv4ToLong(ip);
        long maskLong = AddressConvertUtils.ipv4ToLong(subMask);
        long netIP = ipLong & maskLong;
        // This is the same host-bit arithmetic as in the int version, done in long. The list loop
        // compares these bounds and steps past the upper one, so it needs them as long values.
        long hostScope = AddressConvertUtils.ipv4MaskLenToLong(IPV4_BIT_LEN) - maskLong;
        return new long[]{netIP, netIP + hostScope};
    }

    /**
     * get the begining ip address and ending ip address with cidr.
     * eg: getIpv4LongScope("10.10.0.0/16")
     * return [168427520,168493055] (corresponding ipv4 address 10.10.0.0 to 10.10.255.255 )
     *
     * @param cidrAddress The valid Ipv4 ip and CIDR, not null.
     * @return long[] a array with 2 long numbers,first number is beginning ip address,
     * last number is ending ip address.
     * @throws IllegalArgumentException The param is null or ip/subMask is invalid address.
     */
    public static long[] getIpv4LongScope(String cidrAddress) {
        // A malformed CIDR throws IllegalArgumentException inside buildIpv4Cidr.
        CidrInnerHelper.Cidr cidr = CidrInnerHelper.buildIpv4Cidr(cidrAddress);
        String subMask = AddressConvertUtils.ipv4MaskLenToIp(cidr.maskLen);
        return getIpv4LongScope(cidr.ip, subMask);
    }

    /**
     * Calculate the list of all addresses that may exist under the IP and subMask.
     * eg: getIPV4List("10.10.133.3","255.255.0.0")
     * return [10.10.0.0,10.10.0.1,...,10.10.255.255] (corresponding to one ipv4 address 10.10.0.0 to 10.10.255.255)
     *
     * @param ip      Represents a valid Ipv4 address, not null.
     * @param subMask Represents a valid Ipv4 address, not null.
     * @return IP'address List.
     * @throws IllegalArgumentException The param is null or ip/subMask is invalid address.
     * @Deprecated replace by {@link AddressScopeUtils#getIpv4List(String, String)} .
     */
    @Deprecated
    public static List<String> getIPV4List(String ip, String subMask) {
        return getIpv4List(ip, subMask);
    }

    /**
     * Calculate the list of all addresses that may exist under the IP and subMask.
     * eg: getIPV4List("10.10.133.3",16)
     * return [10.10.0.0,10.10.0.1,...,10.10.255.255] (corresponding to one ipv4 address 10.10.0.0 to 10.10.255.255)
     *
     * @param ip      Represents a valid Ipv4 address, not null.
     * @param maskLen Represents a value of mask length for subMask of ipv4,
     *                in the interval [0,32], not null.
     * @return IP'address List.
     * @throws IllegalArgumentException The param is null or ip/subMask is invalid address.
     * @Deprecated replace by {@link AddressScopeUtils#getIpv4List(String, int)} .
     */
    @Deprecated
    public static List<String> getIPV4List(String ip, int maskLen) {
        return getIpv4List(ip, maskLen);
    }

    /**
     * Calculate the list of all addresses that may exist under the IP and subMask.
     * eg: getIpv4List("10.10.133.3","255.255.0.0")
     * return [10.10.0.0,10.10.0.1,...,10.10.255.255] (corresponding to one ipv4 address 10.10.0.0 to 10.10.255.255)
     *
     * @param ip      Represents a valid Ipv4 address, not null.
     * @param subMask Represents a valid Ipv4 address, not null.
     * @return IP'address List.
     * @throws IllegalArgumentException The param is null or ip/subMask is invalid address.
     */
    public static List<String> getIpv4List(String ip, String subMask) {
        // The list holds 2^(32 - maskLen) strings, e.g. 65,536 for a /16, so its memory grows fast
        // as the prefix gets shorter.
        List<String> ips = new ArrayList<>();
        // Long bounds are used so that the loop counter can step one past scope[1] and the loop
        // can end, even when scope[1] is the highest address.
        long[] scope = getIpv4LongScope(ip, subMask);
        for (long num = scope[0]; num <= scope[1]; num++) {
            ips.add(AddressConvertUtils.longToIpv4(num));
        }
        return ips;
    }

    /**
     * Calculate the list of all addresses that may exist under the IP and subMask.
     * eg: getIpv4List("10.10.133.3",16)
     * return [10.10.0.0,10.10.0.1,...,10.10.255.255] (corresponding to one ipv4 address 10.10.0.0 to 10.10.255.255)
     *
     * @param ip      Represents a valid Ipv4 address, not null.
     * @param maskLen Represents a value of mask length for subMask of ipv4,
     *                in the interval [0,32], not null.
     * @return IP'address List.
     * @throws IllegalArgumentException The param is null or ip/subMask is invalid address.
     */
    public static List<String> getIpv4List(String ip, int maskLen) {
        // The length must be range-checked before it is turned into a mask, just as in
        // getIpv4Scope(String, int).
        Conditions.requireArgument(maskLen >= 0 && maskLen <= IPV4_BIT_LEN, INVALID_SUB_MASK_INT);
        String intToIpv4 = AddressConvertUtils.ipv4MaskLenToIp(maskLen);
        return getIpv4List(ip, intToIpv4);
    }


    /**
     * get the begining ip address and ending ip address with cidr.
     * eg: getIpv6Scope("2001:DB8:54A:8668::/96")
     * return [2001:0DB8:054A:8668:0000:0000:0000:0000,2001:0DB8:054A:8668:0000:0000:FFFF:FFFF] (corresponding every ipv6 address from 2001:DB8:54A:8668::0 to 2001:DB8:54A:8668::FFFF:FFFF)
     *
     * @param cidrAddress The valid Ipv6 ip and CIDR, not null.
     * @return String[] a array with 2 Ipv6 Address, first string is beginning ip address,
     * last string is ending ip address in full formatted address.
     * @throws IllegalArgumentException The param is null or ip/subMask is invalid address.
     */
    public static String[] getIpv6Scope(String cidrAddress) {
        // buildIpv6Cidr throws IllegalArgumentException when the text fails the IPv6 CIDR pattern.
        CidrInnerHelper.Cidr cidr = CidrInnerHelper.buildIpv6Cidr(cidrAddress);
        String subMask = AddressConvertUtils.ipv6MaskLenToSubMask(cidr.maskLen);
        return getIpv6Scope(cidr.ip, subMask);
    }

    /**
     * get the begining ip address and ending ip address with ip/maskLen.
     * eg: getIpv6Scope("2001:DB8::8668:130",96)
     * return [2001:0DB8:0000:0000:0000:0000:0000:0000,2001:0DB8:0000:0000:0000:0000:FFFF:FFFF] (corresponding every ipv6 address from 2001:0DB8:0000:0000:0000:0000:0000:0000 to 2001:0DB8:0000:0000:0000:0000:FFFF:FFFF)
     *
     * @param ip        The valid Ipv6 ip and CIDR, not null.
     * @param subMaskLen The subMask Length for the ipv6 ip, from 0 to 128.
     * @return String[] a array with 2 Ipv6 Address, first string is beginning ip address,
     * last string is ending ip address in full formatted address.
     * @throws IllegalArgumentException The param is null or ip/subMask is invalid address.
     */
    public static String[] getIpv6Scope(String ip, int subMaskLen) {
        Conditions.requireArgument(AddressCheckUtils.checkIpv6(ip), INVALID_IPV6);
        // The length becomes an IPv6 mask in address form, and the string overload then checks
        // that mask again with checkIpv6.
        String subMask = AddressConvertUtils.ipv6MaskLenToSubMask(subMaskLen);
        return getIpv6Scope(ip, subMask);
    }

    /**
     * get the begining ip address and ending ip address with ip/subMask.
     * eg: getIpv6Scope("2001:DB8::8668:130","ffff:ffff::")
     * return [2001:0DB8:0000:0000:0000:0000:0000:0000,2001:0DB8:FFFF:FFFF:FFFF:FFFF:FFFF:FFFF] (corresponding every ipv6 address from 2001:0DB8:0000:0000:0000:0000:0000:0000 to 2001:0DB8:FFFF:FFFF:FFFF:FFFF:FFFF:FFFF)
     *
     * @param ip      The valid Ipv6 ip and CIDR, not null.
     * @param subMask the subMask address for the ipv6 ip.
     * @return String[] a array with 2 Ipv6 Address, first string is beginning ip address,
     * last string is ending ip address in full formatted address.
     * @throws IllegalArgumentException The param is null or ip/subMask is invalid address.
     */
    public static String[] getIpv6Scope(String ip, String subMask) {
        Conditions.requireArgument(AddressCheckUtils.checkIpv6(ip), INVALID_IPV6);
        // An IPv6 mask is written as an address, so the address check is used to validate it.
        Conditions.requireArgument(AddressCheckUtils.checkIpv6(subMask), INVALID_SUB_MASK);
        byte[] ipParts = AddressConvertUtils.ipToByteArray(ip);
        byte[] maskParts = AddressConvertUtils.ipToByteArray(subMask);
        // The output arrays have a fixed size of 16 bytes, the length of an IPv6 address.
        byte[] startIpByte = new byte[16];
        byte[] endIpByte = new byte[16];
        for (int i = 0; i < ipParts.length; i++) {
            // The start address keeps the network bits and clears the host bits. For a mask byte
            // of 0x00 the start byte is 0x00 and the end byte is 0xFF.
            startIpByte[i] = (byte) (ipParts[i] & maskParts[i]);
            // Byte operands are promoted to int, so ~ also sets the upper 24 bits. The (byte) cast
            // drops those bits and keeps only the low eight.
            endIpByte[i] = (byte) (ipParts[i] | ~(maskParts[i]));
        }
        String start = null;
        String end = null;
        try {
            start = AddressConvertUtils.byteArrayToIp(startIpByte);
            end = AddressConvertUtils.byteArrayToIp(endIpByte);
        } catch (UnknownHostException e) {
            // When a conversion fails, the caller gets an empty array instead of an exception, so
            // the length must be checked before indexing.
            return new String[0];
        }
        // The result is expanded to the full eight-group, zero-padded form, as in the examples
        // above.
        return new String[]{AddressCompressUtils.completeIpv6(start),AddressCompressUtils.completeIpv6(end)};
    }

}
