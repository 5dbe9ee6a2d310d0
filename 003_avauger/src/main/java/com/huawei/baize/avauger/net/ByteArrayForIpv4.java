/*
 * Converts between dotted IPv4 strings, 4-byte arrays and non-negative BigIntegers. ipToByteArray
 * reports malformed input with an empty array instead of throwing, and isValidIp depends on that
 * by checking for length 4.
 */
package com.huawei.baize.avauger.net;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * ipv4转字节数组工具.
 */
final class ByteArrayForIpv4 {
    private ByteArrayForIpv4() {}

    private static final int IPV4_PART_COUNT = 4;

    static boolean isValidIp(String ip) {
        return ip != null && ipToByteArray(ip).length == IPV4_PART_COUNT;
    }

    static byte[] ipToByteArray(String ip) {
        // The -1 limit keeps trailing empty parts, so "1.2.3." splits into four parts with an
        // empty last one.
        String[] parts = ip.split("\\.", -1);
        if (parts.length != IPV4_PART_COUNT) {
            return new byte[0];
        }
        byte[] bytes = new byte[IPV4_PART_COUNT];
        for (int i = 0; i < IPV4_PART_COUNT; i++) {
            // Any part holding a char that NumberHelper.isNumberChar rejects makes the whole
            // string invalid.
            if (!parts[i].chars().allMatch(c -> NumberHelper.isNumberChar((char) c))) {
                return new byte[0];
            }
            try {
                // The cast keeps the low 8 bits, so the stored byte is signed: 200 is stored as
                // -56.
                bytes[i] = (byte) NumberHelper.parseDec(parts[i]);
            } catch (NumberFormatException ex) {
                return new byte[0];
            }
        }
        return bytes;
    }

    static boolean isValidBytes(byte[] bytes) {
        return bytes != null && bytes.length == IPV4_PART_COUNT;
    }

    static String byteArrayToIp(byte[] addr) {
        return (addr[ByteConstants.FIRST_POS] & ByteConstants.BYTE_ANDER) + "."
            + (addr[ByteConstants.SECOND_POS] & ByteConstants.BYTE_ANDER) + "."
            + (addr[ByteConstants.THIRD_POS] & ByteConstants.BYTE_ANDER) + "."
            + (addr[ByteConstants.FORTH_POS] & ByteConstants.BYTE_ANDER);
    }

    static Inet4Address byteArrayToAddress(BigInteger address) {
        if (address.signum() < 0) {
            throw new IllegalArgumentException("BigInteger is invalid for negative.");
        }
        // toByteArray is big-endian two's complement, so 0xC0A80001 gives five bytes with a
        // leading 0, while small values give fewer than four bytes; both helpers below are passed
        // IPV4_PART_COUNT.
        byte[] rawBytes = address.toByteArray();
        if (!ByteConstants.isZeroPrefix(rawBytes, IPV4_PART_COUNT)) {
            throw new IllegalArgumentException("BigInteger is invalid, not zero prefix.");
        }
        byte[] targetBytes = ByteConstants.completeBytes(rawBytes, IPV4_PART_COUNT);
        try {
            InetAddress inetAddress = InetAddress.getByAddress(targetBytes);
            return inetAddress instanceof Inet4Address ? (Inet4Address) inetAddress : null;
        } catch (UnknownHostException e) {
            // getByAddress throws UnknownHostException when the array has an illegal length; it is
            // rethrown as IllegalArgumentException.
            throw new IllegalArgumentException("InetAddress getByAddress fail.");
        }
    }
}
