/*
 * Converts between IP address strings and raw big-endian byte arrays: four bytes for IPv4 and
 * sixteen for IPv6. byteArrayToIp picks the form by array length. A 16-byte array starting with
 * ten zero bytes and two 0xFF bytes is rendered as dotted IPv4, and any other 16-byte array
 * becomes compressed hex through AddressCompressUtils.compressIpv6. ipToByteArray drops a "%"
 * suffix and tries IPv6 when the text has ":", otherwise IPv4 when it has ".". On malformed input
 * it returns an empty array rather than throwing.
 */
package com.huawei.baize.web.base.ipaddress;

import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

final class AddressConvertHelper {
    /**
     * These are the twelve leading bytes of an IPv4-mapped IPv6 address; -1 is 0xFF as a signed
     * byte.
     */
    private static final byte[] MAPPED_IPV4_HEAD_ARRAY = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1};

    /**
     * Masks a signed byte to 0..255, for example (byte)-56 & 0xFF = 200.
     */
    private static final int TWO_BYTE_ANDER = 0XFF;

    private static final int DOUBLE = 2;

    /**
     * This is the maximum number of hex digits in one IPv6 group.
     */
    private static final int HEX_SIZE = 4;

    private static final int RADIX_16 = 16;

    /**
     * This is the upper bound of one decimal IPv4 octet.
     */
    private static final int ASCII_SIZE = 255;

    private AddressConvertHelper() {
    }

    /* 字节数组转ip地址 */
    static String byteArrayToIp(final byte[] bytes) throws UnknownHostException {
        // Null input and lengths other than 4 or 16 both raise UnknownHostException.
        if (bytes == null) {
            throw new UnknownHostException("bytes is null");
        } else if (bytes.length == 4) {
            // ipv4格式
            return byteArrayToIpV4(bytes);
        } else if (bytes.length == 16) {
            // ipv4映射的ipv6格式
            String ip = byteArrayToMappedIpV4(bytes);
            // A null result means the bytes are not IPv4-mapped.
            if (ip != null) {
                return ip;
            }
            // ipv6格式
            return byteArrayToIpV6(bytes);
        } else {
            throw new UnknownHostException("bytes is of illegal length");
        }
    }

    /**
     * 将ip地址转换成byte数组
     *
     * @param ip 带转换的ip
     * @return 返回转换后的byte数组
     */
    static byte[] ipToByteArray(String ip) {
        String newIp = cleanIpString(ip);
        // ipv6格式
        if (ip.contains(":")) {
            return ipV6ToByteArray(newIp);
        } else if (ip.contains(".")) {
            // ipv4格式
            return ipV4ToByteArray(newIp);
        } else {
            return new byte[0];
        }
    }

    private static String byteArrayToIpV6(final byte[] bytes) {
        int[] ipShortArray = new int[8];
        // 每个数组索引转换成两个字节的ipv6中的一组
        for (int i = 0; i < ipShortArray.length; i++) {
            // Two leading zero bytes make getInt return the group unsigned: bytes 0xFE,0x80 give
            // 65152, which toHexString prints as "fe80" without leading zeros.
            ipShortArray[i] = ByteBuffer.wrap(new byte[] {0, 0, bytes[DOUBLE * i],
                    bytes[DOUBLE * i + 1]}).getInt();
        }
        String ipV6 = Arrays.stream(ipShortArray).mapToObj(Integer::toHexString)
                .collect(Collectors.joining(":"));
        return AddressCompressUtils.compressIpv6(ipV6);
    }

    /* ipv4映射的ipv6地址转ipv4 */
    private static String byteArrayToMappedIpV4(final byte[] bytes) {
        if (isIPv4MappedAddress(bytes)) {
            byte[] newAddr = new byte[4];
            // Copies bytes 12..15, the embedded IPv4 address.
            System.arraycopy(bytes, MAPPED_IPV4_HEAD_ARRAY.length, newAddr, 0, 4);
            return byteArrayToIpV4(newAddr);
        }
        return null;
    }

    /* 判断是否是 ::ffff: 开头 */
    private static boolean isIPv4MappedAddress(byte[] addr) {
        int sum = 0;
        for (int i = 0; i < MAPPED_IPV4_HEAD_ARRAY.length; i++) {
            // Each byte is XORed with the expected one, and OR collects any difference. sum stays
            // 0 only if all twelve bytes match.
            sum |= addr[i] ^ MAPPED_IPV4_HEAD_ARRAY[i];
        }
        return sum == 0;
    }

    /* 字节转ipv4 */
    private static String byteArrayToIpV4(final byte[] bytes) {
        return IntStream.range(0, bytes.length).map(idx -> bytes[idx] & TWO_BYTE_ANDER).mapToObj(String::valueOf)
                .collect(Collectors.joining("."));
    }

    /* 去掉%及其后的部分 */
    private static String cleanIpString(String ipString) {
        int percentIdx = ipString.indexOf('%');
        if (percentIdx == -1) {
            return ipString;
        } else {
            return ipString.substring(0, percentIdx);
        }
    }

    /* ipV4地址转byte数组 */
    private static byte[] ipV4ToByteArray(String ipv4) {
        // 不是四段，错误的IP地址
        String[] segments = ipv4.split("\\.");
        // The address must split into exactly four parts. Trailing empty parts are dropped, so
        // "1.2.3." gives three and is rejected.
        if (segments.length != 4) {
            return new byte[0];
        }

        byte[] result = new byte[4];
        try {
            for (int i = 0; i < 4; ++i) {
                result[i] = parseDecToByte(segments[i]);
            }
        } catch (NumberFormatException e) {
            return new byte[0];
        }
        return result;
    }

    private static byte[] ipV6ToByteArray(String ipv6) {
        // 带点分隔符的ipv6
        int dotIdx = ipv6.indexOf('.');
        int colonIdx = ipv6.lastIndexOf(':');
        if (dotIdx > 0) {
            if (colonIdx > dotIdx) {
                // 错误的dot点格式
                return new byte[0];
            }
        }

        String newIp;
        try {
            // completeIpv6 throws IndexOutOfBoundsException for too many groups or an unmatched
            // split. That is turned into the empty-array result.
            newIp = AddressCompressUtils.completeIpv6(ipv6);
        } catch (IndexOutOfBoundsException e) {
            return new byte[0];
        }
        String[] segments = newIp.split(":");
        if (segments.length != 8) {
            return new byte[0];
        }

        // ByteBuffer is big-endian by default, so each group's high byte comes first. Eight shorts
        // fill all sixteen bytes.
        ByteBuffer rawBytes = ByteBuffer.allocate(16);
        try {
            for (String in : segments) {
                rawBytes.putShort(parseHexToShort(in));
            }
        } catch (NumberFormatException e) {
            return new byte[0];
        }

        return rawBytes.array();
    }

    /**
     * 10进制解析成8位的byte值
     * 
     * @param dec 10进制带解析数值
     * @return 返回byte数值
     */
    private static byte parseDecToByte(String dec) {
        if (dec == null || dec.isEmpty()) {
            throw new NumberFormatException();
        }
        int val = Integer.parseInt(dec);
        if (val < 0 || val > ASCII_SIZE) {
            throw new NumberFormatException();
        }
        // Values 128..255 wrap negative, for example 200 becomes -56. Readers restore them with &
        // 0xFF.
        return (byte) val;
    }

    /**
     * 16进制解析成16位的short值
     * 
     * @param hex 16进制额带解析数据
     * @return 成功解析的short值
     */
    private static short parseHexToShort(String hex) {
        if (!(!hex.isEmpty() && hex.length() <= HEX_SIZE)) {
            throw new NumberFormatException();
        }
        // Values above 0x7FFF wrap negative but keep their bits, for example "ffff" parses to
        // 65535, which becomes (short) -1.
        return (short) Integer.parseInt(hex, RADIX_16);
    }

}
