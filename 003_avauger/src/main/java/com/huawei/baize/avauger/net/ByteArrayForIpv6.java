/*
 * Parses and formats IPv6 addresses. isValidIp screens a string first. ipToByteArray then drops
 * any zone suffix after '%', expands "::" through CompleteHelper and packs eight hex groups into
 * 16 big-endian bytes. byteArrayToIpV6 goes the other way and passes its output to CompressHelper.
 * byteArrayToAddress builds an Inet6Address from a non-negative BigInteger.
 */
package com.huawei.baize.avauger.net;

import java.math.BigInteger;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * ipv6转字节数组工具.
 */
final class ByteArrayForIpv6 {
    private ByteArrayForIpv6() {}

    private static final int INVALID_NUM_COUNT = 4;

    private static final int DOUBLE = 2;

    static byte[] ipToByteArray(String ip) {
        String rawIp = removePercent(ip);
        String completeIp = CompleteHelper.completeIpv6(rawIp);
        // After completion a well-formed address splits into eight groups; for example "1::2"
        // becomes "0001:0000:0000:0000:0000:0000:0000:0002".
        String[] ips = completeIp.split(":");
        if (ips.length != 8) {
            return new byte[0];
        }
        ByteBuffer rawBytes = ByteBuffer.allocate(16);
        for (String segment : ips) {
            try {
                // putShort writes each group big-endian, so "0001" ends up as bytes 0x00, 0x01.
                // Any group that is not hex or is too long makes the whole result empty.
                rawBytes.putShort((short) NumberHelper.parseHex(segment));
            } catch (NumberFormatException ex) {
                return new byte[0];
            }
        }
        return rawBytes.array();
    }

    static String byteArrayToIpV6(byte[] addr) {
        int[] nums = new int[8];
        for (int i = 0; i < nums.length; i++) {
            // The two leading zero bytes make getInt read the pair as an unsigned value from 0 to
            // 65535; for example 0xFF, 0xFE gives 65534, printed as "fffe".
            nums[i] = ByteBuffer.wrap(
                new byte[] {0, 0, addr[DOUBLE * i], addr[DOUBLE * i + 1]}).getInt();
        }
        String ipv6 = Arrays.stream(nums)
            .mapToObj(Integer::toHexString)
            .collect(Collectors.joining(":"));
        return CompressHelper.compressIpv6(ipv6);
    }

    static Inet6Address byteArrayToAddress(BigInteger address) {
        if (address.signum() < 0) {
            throw new IllegalArgumentException("BigInteger is invalid for negative.");
        }
        // toByteArray adds a leading zero sign byte when the top bit is set, so a 128-bit value
        // can come back as 17 bytes. The prefix check allows only zero extra bytes, and
        // completeBytes then trims or left-pads the array to 16.
        byte[] rawBytes = address.toByteArray();
        if (!ByteConstants.isZeroPrefix(rawBytes, 16)) {
            throw new IllegalArgumentException("BigInteger is invalid, not zero prefix.");
        }
        byte[] targetBytes = ByteConstants.completeBytes(rawBytes, 16);
        try {
            InetAddress inetAddress = InetAddress.getByAddress(targetBytes);
            // The JDK returns an Inet4Address for IPv4-mapped bytes, and in that case this method
            // yields null.
            return inetAddress instanceof Inet6Address ? (Inet6Address) inetAddress : null;
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("InetAddress getByAddress fail.");
        }
    }

    static boolean isValidBytes(byte[] bytes) {
        return bytes != null && bytes.length == 16;
    }

    static boolean isValidIp(String ip) {
        String ipString = removePercent(ip);
        if (checkSeparator(ipString)) {
            return false;
        }
        List<String> splits = Arrays.stream(ipString.split(":"))
            .filter(item -> !item.isEmpty())
            .collect(Collectors.toList());
        // With "::" at least one group is elided, so at most seven written groups fit. Without it
        // all eight must be present, as in "1:2:3:4:5:6:7:8".
        if (ipString.contains("::")) {
            if (splits.size() + 1 > 8) {
                return false;
            }
        } else {
            if (splits.size() != 8) {
                return false;
            }
        }
        return splits.stream()
            .allMatch(ByteArrayForIpv6::isValidNumber);
    }

    private static boolean checkSeparator(String ip) {
        if (!ip.contains(":")) {
            return true;
        }
        // Rejects a string with no colon, with more than one "::" (":::" counts, as its matches
        // start at 0 and 1), or with a single colon at either end.
        if (ip.contains("::") && ip.indexOf("::") != ip.lastIndexOf("::")) {
            return true;
        }
        if (ip.startsWith(":") && !ip.startsWith("::")) {
            return true;
        }
        return ip.endsWith(":") && !ip.endsWith("::");
    }

    private static boolean isValidNumber(String segment) {
        if (segment.length() > INVALID_NUM_COUNT) {
            return false;
        }
        return IntStream.range(0, segment.length())
            .mapToObj(segment::charAt)
            .allMatch(c -> NumberHelper.isNumberChar(c) || NumberHelper.isHexChar(c));
    }

    private static String removePercent(String ipString) {
        int index = ipString.indexOf('%');
        if (index == -1) {
            return ipString;
        }
        return ipString.substring(0, index);
    }
}
