/*
 * Public entry point for IP handling. String input goes through ipToByteArray, which tries the
 * IPv4 parser, then the dotted-quad parser, then the plain IPv6 parser, and signals failure with
 * an empty array. Byte input goes through byteArrayToIp, which picks a formatter by length and
 * prefix. The remaining methods use the JDK to convert between ints, BigIntegers, IPv4-compatible
 * IPv6 addresses and InetAddress objects.
 */
package com.huawei.baize.avauger.net;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Ip工具类.
 */
public final class InetAddresses {
    private InetAddresses() {}

    /**
     * 将IP的字符串格式转化为InetAddress.
     * <p>
     *
     * @param ipString IP的字符串格式
     * @return InetAddress
     */
    public static InetAddress forString(String ipString) {
        // An empty array from the parsers means the string was rejected. Otherwise getByAddress
        // receives the parsed bytes.
        byte[] addr = ipToByteArray(ipString);
        if (isInvalidAddr(addr)) {
            throw new IllegalArgumentException(ipString + " is not an IP string. ");
        }
        try {
            return InetAddress.getByAddress(addr);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(ipString + " is not an IP string. ", e);
        }
    }

    /**
     * 判断是否是ipv4映射的ipv6地址.
     * <p>
     *
     * @param ipString IP的字符串格式
     * @return 是否是ipv4映射的ipv6地址
     */
    public static boolean isMappedIPv4Address(String ipString) {
        // The string is parsed first, so an unparsable string or a plain IPv4 string, which gives
        // 4 bytes, returns false.
        byte[] bytes = ipToByteArray(ipString);
        return ByteArrayForMappedIp.isValidBytes(bytes);
    }

    /**
     * 是否能够解析为InetAddress.
     * <p>
     *
     * @param ipString IP的字符串格式
     * @return 是否能够解析为InetAddress
     */
    public static boolean isInetAddress(String ipString) {
        byte[] addr = ipToByteArray(ipString);
        return !isInvalidAddr(addr);
    }

    /**
     * 转换为字符串.
     * <p>
     *
     * @param ip IP地址
     * @return 转化后的字符串
     */
    public static String toAddrString(InetAddress ip) {
        // getAddress gives 4 bytes for IPv4 and 16 for IPv6, and byteArrayToIp chooses its
        // formatter from these bytes.
        return byteArrayToIp(ip.getAddress());
    }

    /**
     * ipv4int转ipv4类.
     * <p>
     *
     * @param address ipv4 int
     * @return ipv4类
     */
    public static Inet4Address fromInteger(int address) {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        // The int is written big-endian, so 0x7F000001 becomes 127.0.0.1.
        buffer.putInt(address);
        buffer.rewind();
        byte[] bytes = buffer.array();
        try {
            return (Inet4Address) InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(
                "Address '" + address + "' is not IPv4 format.", e);
        }
    }

    /**
     * 获取兼容的ipv4 地址.
     * <p>
     *
     * @param ip ip
     * @return ipv4 address
     */
    public static Inet4Address getCompatIPv4Address(Inet6Address ip) {
        if (!isCompatIPv4Address(ip)) {
            throw new IllegalArgumentException(
                "Address '" + ip.toString() + "' is not IPv4-compatible.");
        }
        byte[] bytes = new byte[4];
        // An IPv4-compatible address carries the IPv4 part in its last four bytes, at positions 12
        // to 15.
        System.arraycopy(ip.getAddress(), 12, bytes, 0, bytes.length);
        try {
            return (Inet4Address) InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Address '" +
                ip.toString() + "' is not IPv4-compatible.", e);
        }
    }

    /**
     * 是否是兼容的ipv4 地址.
     * <p>
     *
     * @param ip ip
     * @return 是否是兼容的ipv4 地址
     */
    public static boolean isCompatIPv4Address(Inet6Address ip) {
        // The JDK check requires the first twelve bytes to be zero. The two addresses held in
        // IPV6_ZERO_ARRAY and IPV6_ONE_ARRAY are then excluded as well.
        if (!ip.isIPv4CompatibleAddress()) {
            return false;
        }
        return !Arrays.equals(ip.getAddress(), Ipv6Constants.IPV6_ZERO_ARRAY)
            && !Arrays.equals(ip.getAddress(), Ipv6Constants.IPV6_ONE_ARRAY);
    }

    /**
     * ipv4 大数字转化 InetAddress.
     * <p>
     *
     * @param address ipv4 大数字
     * @return InetAddress
     */
    public static Inet4Address fromIPv4BigInteger(BigInteger address) {
        return ByteArrayForIpv4.byteArrayToAddress(address);
    }

    /**
     * ipv6 大数字转化 InetAddress.
     * <p>
     *
     * @param address ipv6 大数字
     * @return InetAddress
     */
    public static Inet6Address fromIPv6BigInteger(BigInteger address) {
        return ByteArrayForIpv6.byteArrayToAddress(address);
    }

    static byte[] ipToByteArray(String ipAddress) {
        // The order matters. Any string holding both '.' and ':' that the IPv4 check refuses goes
        // to the dotted-quad parser and never reaches the plain IPv6 check.
        if (ByteArrayForIpv4.isValidIp(ipAddress)) {
            return ByteArrayForIpv4.ipToByteArray(ipAddress);
        } else if (ByteArrayForDottedQuad.isValidIp(ipAddress)) {
            return ByteArrayForDottedQuad.ipToByteArray(ipAddress);
        } else if (ByteArrayForIpv6.isValidIp(ipAddress)) {
            return ByteArrayForIpv6.ipToByteArray(ipAddress);
        } else {
            return new byte[0];
        }
    }

    static String byteArrayToIp(byte[] addr) {
        if (ByteArrayForIpv4.isValidBytes(addr)) {
            return ByteArrayForIpv4.byteArrayToIp(addr);
        } else if (ByteArrayForMappedIp.isValidBytes(addr)) {
            return ByteArrayForMappedIp.byteArrayToIp(addr);
        } else if (ByteArrayForIpv6.isValidBytes(addr)) {
            return ByteArrayForIpv6.byteArrayToIpV6(addr);
        } else {
            // An array that no formatter accepts gives an empty string.
            return "";
        }
    }

    private static boolean isInvalidAddr(byte[] addr) {
        return addr == null || addr.length == 0;
    }
}
