package com.huawei.baize.web.base.ipaddress;

import com.huawei.baize.base.bytes.ByteConvertUtils;
import com.huawei.baize.base.common.Conditions;

import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IP Convert Utils.
 * 1. IPv4 - Long <br/>
 * 2. IPv4 - Int <br/>
 * 3. IPv4 - INT array <br/>
 * 4. IPv4 - String <br/>
 */
public final class AddressConvertUtils {
    /**
     * Used only by intToIpv4, which logs the UnknownHostException and returns "" instead of
     * rethrowing.
     */
    private static final Logger log = LoggerFactory.getLogger(AddressConvertUtils.class);

    private static final String INVALID_IPV4 = "Invalid Ipv4 address format.";

    private static final String INVALID_IPV6 = "Invalid Ipv6 address format.";

    private static final String INVALID_SUB_MASK = "Invalid subMask address format.";

    private static final String INVALID_SUB_MASK_INT = "Invalid subMask length, must be in [0,32].";

    private static final String INVALID_IPV6_SUB_MASK_INT = "Invalid IPV6 subMask length, must be in [0,128].";

    private static final String ZERO_PAD = "00000000";

    private static final char ZERO_CH = '0';

    private static final int SECOND_INDEX = 2;

    private static final int THIRD_INDEX = 3;

    private static final long MAX_LONG_IP = 4294967295L;

    private static final int RADIX_BIN = 2;

    private static final int IPV6_PART_LENGTH = 16;

    private static final int IPV4_TOTAL_LENGTH = 32;

    private static final int HEX_FF00 = 0xff00;

    private static final int HEX_FF = 0xff;

    private static final int TWO_BYTE = 2;

    private static final int BIT_LEN_8 = 8;


    private AddressConvertUtils() {
    }

    /**
     * Ip to byte array.
     * Supports IPV4 and IPV6.
     *
     * @param ip from ip
     * @return byte arrays
     */
    public static byte[] ipToByteArray(String ip) {
        return AddressConvertHelper.ipToByteArray(ip);
    }

    /**
     * Byte array to ip.
     * Supports IPV4 and IPV6.
     *
     * @param ip ip ipToByteArray return
     * @return ip
     */
    public static String byteArrayToIp(byte[] ip) throws UnknownHostException {
        return AddressConvertHelper.byteArrayToIp(ip);
    }

    /**
     * ipV4ToIntArray.
     * ipv4ToIntArray param1: an ipv4
     * return: an int array { result1,result2,result3,result4 }
     * Example： ipv4ToIntArray A.B.C.D -> (A, B, C, D)
     * 192.168.1.1 -> (192, 168, 1, 1)
     */
    @Deprecated
    public static int[] ipV4ToIntArray(String ip) {
        return ipv4ToIntArray(ip);
    }

    /**
     * Octets come back in written order. split takes a regex, so the dot must be escaped; a bare
     * "." would match every character.
     */
    public static int[] ipv4ToIntArray(String ip) {
        Conditions.requireArgument(AddressCheckUtils.checkIpv4(ip), INVALID_IPV4);
        String normalization = AddressConvertUtils.normalizeIpv4(ip);
        String[] items = normalization.split("\\.");
        return Stream.of(items).map(Integer::parseInt).mapToInt(Integer::intValue).toArray();
    }

    /**
     * ipV4ToBits.
     * ipv4ToBits param1: an ipv4
     * return: a bits string
     * Example： ipv4ToBits A.B.C.D -> aaaaaaaabbbbbbbbccccccccdddddddd
     * <br/>192.168.1.1 -> 11000000101010000000000100000001
     */
    @Deprecated
    public static String ipV4ToBits(String ip) {
        return ipv4ToBits(ip);
    }

    public static String ipv4ToBits(String ip) {
        Conditions.requireArgument(AddressCheckUtils.checkIpv4(ip), INVALID_IPV4);
        String normalization = AddressConvertUtils.normalizeIpv4(ip);
        String[] splits = normalization.split("\\.");
        return Stream.of(splits).map(AddressConvertUtils::parseToBits).collect(Collectors.joining(""));
    }


    /**
     * ipv4ToIpv6Hex.
     * param1: an ipv4
     * return: the two upper-case hex groups of an ipv6 address, without zero padding
     * Example： 192.168.1.1 -> C0A8:101
     */
    public static String ipv4ToIpv6Hex(String ipv4) {
        // The 32 bits are split into two 16-bit halves, each printed as hex without padding.
        // Example: 192.168 -> 0xC0A8 -> "C0A8", and 1.1 -> 0x0101 -> "101".
        String binStr = ipv4ToBits(ipv4);
        Conditions.requireArgument(binStr.length() == IPV4_TOTAL_LENGTH);
        String binStrLeft = binStr.substring(0, IPV6_PART_LENGTH);
        String binStrRight = binStr.substring(IPV6_PART_LENGTH, binStr.length());
        String hexStrLeft = binToHexStr(binStrLeft);
        String hexStrRight = binToHexStr(binStrRight);
        return hexStrLeft + ":" + hexStrRight;
    }

    private static String binToHexStr(String binStr) {
        Integer num = Integer.valueOf(binStr, RADIX_BIN);
        return Integer.toHexString(num).toUpperCase(Locale.ROOT);
    }

    /**
     * The input must be a decimal from 0 to 255. The result is left-padded to exactly 8 bits, e.g.
     * 5 -> 101 -> 00000101. A value above 255 yields more than 8 bits and makes the substring end
     * negative, which throws.
     */
    private static String parseToBits(String str) {
        String bits = Integer.toBinaryString(Integer.parseInt(str));
        return ZERO_PAD.substring(0, BIT_LEN_8 - bits.length()) + bits;
    }

    /**
     * ipV4ToLong.
     * ipv4ToLong param1: an ipv4
     * return: a long number
     * Example： ipv4ToLong A.B.C.D -> (A*256*256*256+B*256*256+C*256+D
     * <br/>        192.168.1.1 -> 3232235777
     */
    @Deprecated
    public static long ipV4ToLong(String ip) {
        return ipv4ToLong(ip);
    }

    public static long ipv4ToLong(String ip) {
        Conditions.requireArgument(AddressCheckUtils.checkIpv4(ip), INVALID_IPV4);
        String normalization = AddressConvertUtils.normalizeIpv4(ip);
        String[] items = normalization.split("\\.");
        long[] ips = Stream.of(items).map(Long::parseLong).mapToLong(Long::longValue).toArray();
        long ipLong = 0L;
        int index = 0;
        for (int i = THIRD_INDEX; i >= 0; i--) {
            ipLong += ips[index] << (i * BIT_LEN_8);
            index++;
        }
        return ipLong;
    }


    /**
     * longToIpV4.
     * longToIpV4 param1: a number
     * return: a ipV4
     * Example： longToIpV4 (A*256*256*256+B*256*256+C*256+D -> A.B.C.D
     * <br/>        3232235777 -> 192.168.1.1
     */
    @Deprecated
    public static String longToIpV4(long longIP) {
        return longToIpv4(longIP);
    }

    /**
     * Only 0..4294967295 is accepted, the unsigned 32-bit range. Each mask selects one octet,
     * highest first.
     */
    public static String longToIpv4(long longIP) {
        Conditions.requireArgument(longIP >= 0 && longIP <= MAX_LONG_IP);
        return String.format(Locale.ENGLISH, "%d.%d.%d.%d", (longIP & 0xff000000L) >> 24,
            (longIP & 0xff0000L) >> 16,
            (longIP & 0xff00L) >> 8,
            longIP & 0xffL);
    }

    /**
     * ipv4ToInt.
     * param1: an ipv4
     * return: a int number
     * Example： ipv4ToInt A.B.C.D -> (A,B,C,D)
     * <br/>         192.168.1.1 -> ([192,168,1,1])->-1062731519
     */
    @Deprecated
    public static int ipV4ToInt(String ip) {
        return ipv4ToInt(ip);
    }

    /**
     * The normalized form is passed on, so segments with leading zeros reach the byte conversion
     * without them.
     */
    public static int ipv4ToInt(String ip) {
        Conditions.requireArgument(AddressCheckUtils.checkIpv4(ip), INVALID_IPV4);
        String normalization = AddressConvertUtils.normalizeIpv4(ip);
        byte[] bytes = ipToByteArray(normalization);
        return ByteConvertUtils.byteArrayToInt(bytes);
    }

    /**
     * INT TO IP V4.
     *
     * @param intIP intIP
     * @return ip
     */
    public static String intToIpv4(int intIP) {
        byte[] bytes = ByteConvertUtils.intToByteArray(intIP);
        try {
            return byteArrayToIp(bytes);
        } catch (UnknownHostException e) {
            log.error(e.getMessage(), e);
            return "";
        }
    }

    /**
     * ipV4SubMaskToLen.
     * ipv4SubMaskToLen param1: a ipV4 subnet mask
     * return: return int ip mask len
     *
     * <p>Example：  255.255.255.0 -> 24
     * <br/>        255.255.255.255 -> 32
     * <br/>        0.0.0.0 -> 0
     * <br/>        255.255.0.0 -> 16
     */
    @Deprecated
    public static int ipV4SubMaskToLen(String subMask) {
        return ipv4SubMaskToLen(subMask);
    }

    public static int ipv4SubMaskToLen(String subMask) {
        Conditions.requireArgument(AddressCheckUtils.checkSubMask(subMask), INVALID_SUB_MASK);
        String mask = ipv4ToBits(subMask);
        if (mask.indexOf(ZERO_CH) == -1) {
            return IPV4_TOTAL_LENGTH;
        }
        return mask.indexOf(ZERO_CH);
    }

    /**
     * ipV4MaskLenToIp.
     * ipv4MaskLenToIp param: an int number between 0 and 32
     * return: returns a mask IP
     *
     * <p>Example：   24 -> 255.255.255.0
     * <br/>   32 -> 255.255.255.255
     * <br/>   0 -> 0.0.0.0
     * <br/>   16 -> 255.255.0.0
     */
    @Deprecated
    public static String ipV4MaskLenToIp(int maskLen) {
        return ipv4MaskLenToIp(maskLen);
    }

    public static String ipv4MaskLenToIp(int maskLen) {
        Conditions.requireArgument(maskLen >= 0 && maskLen <= IPV4_TOTAL_LENGTH, INVALID_SUB_MASK_INT);
        int maskInt = ipv4MaskLenToInt(maskLen);
        return intToIpv4(maskInt);
    }


    /**
     * ipV4MaskLenToInt.
     * ipv4MaskLenToInt param: an int number between 0 and 32
     * return: int
     * <p>Example：   -1 << (32 - maskLen), or 0 when maskLen is 0
     */
    @Deprecated
    public static int ipV4MaskLenToInt(int maskLen) {
        return ipv4MaskLenToInt(maskLen);
    }

    /**
     * maskLen 0 must be special-cased: Java masks an int shift distance to 5 bits, so -1 << 32 is
     * -1, not 0. For 24 the result is -1 << 8, whose bits are 0xFFFFFF00.
     */
    public static int ipv4MaskLenToInt(int maskLen) {
        Conditions.requireArgument(maskLen >= 0 && maskLen <= IPV4_TOTAL_LENGTH, INVALID_SUB_MASK_INT);
        return maskLen == 0 ? 0 : -1 << (IPV4_TOTAL_LENGTH - maskLen);
    }

    /**
     * ipV4MaskLenToLong.
     * ipv4MaskLenToInt param: an int number between 0 and 32
     * return: long
     * <p>Example：
     * /32 -> 4294967296 – 2 ^ (32 – 32) = 4294967295
     * /24 -> 4294967296 – 2 ^ (32 – 24) = 4294967040
     * /0 -> 4294967296 – 2 ^ (32 – 0) = 4294967296 – 4294967296 = 0
     */
    @Deprecated
    public static long ipV4MaskLenToLong(int maskLen) {
        return ipv4MaskLenToLong(maskLen);
    }

    /**
     * The shift uses 1L, so a shift of 32 for /0 is valid: 4294967296 - 4294967296 = 0. /24 gives
     * 4294967296 - 256 = 4294967040.
     */
    public static long ipv4MaskLenToLong(int maskLen) {
        Conditions.requireArgument(maskLen >= 0 && maskLen <= IPV4_TOTAL_LENGTH, INVALID_SUB_MASK_INT);
        return (4294967296L - (1L << (IPV4_TOTAL_LENGTH - maskLen)));
    }

    /**
     * IPV6 subnet mask address is converted to binary bit string and shifted to length.
     *
     * @param subMask ipv6 subnetwork mask
     * @return subMask length
     */
    public static int ipv6SubMaskToMaskLen(String subMask) {
        // Counts leading 1 bits over the 128-bit form. A mask with no zero bit returns 128.
        Conditions.requireArgument(StringUtils.isNotBlank(subMask));
        String mask = ipv6ToBits(subMask);
        if (mask.indexOf(ZERO_CH) == -1) {
            return 128;
        }
        return mask.indexOf(ZERO_CH);
    }

    /**
     * IPV6 subnetwork mask shift bit string.
     *
     * @param maskLen mask length
     * @return subMask
     */
    public static String ipv6MaskLenToSubMask(int maskLen) {
        // Builds 128 bits of maskLen ones followed by zeros, groups them into 8 hex fields, then
        // passes the result through completeIpv6.
        Conditions.requireArgument(maskLen >= 0 && maskLen <= 128, INVALID_IPV6_SUB_MASK_INT);
        String binaryStr = ipv6MaskLenToBinary(maskLen);
        return AddressCompressUtils.completeIpv6(binToHexIpV6(binaryStr));
    }

    /**
     * Byte array to IPV6 normal format.
     *
     * @param ip ip
     * @return normal format ipv6
     */
    static String byteArrayToIpV6Normal(byte[] ip) {
        // Requires exactly 16 bytes. Each pair of bytes forms one unpadded 16-bit group, e.g.
        // 0x20,0x01 -> "2001" and 0x00,0x01 -> "1". The masks strip sign extension from the signed
        // bytes.
        Conditions.requireArgument(ip.length == 16);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            sb.append(Integer.toHexString((ip[i << 1] << 8) & HEX_FF00 | ip[(i << 1) + 1] & HEX_FF));
            if (i < 8 - 1) {
                sb.append(':');
            }
        }
        return sb.toString();
    }

    private static String ipv6ToBits(String ip) {
        Conditions.requireArgument(AddressCheckUtils.checkIpv6(ip), INVALID_IPV6);
        byte[] bytes = ipToByteArray(ip);
        StringBuilder sb = new StringBuilder();
        // & 0xff turns the signed byte into 0..255 before formatting, e.g. -1 -> 255, which keeps
        // parseToBits within its range.
        for (byte b : bytes) {
            sb.append(parseToBits(String.valueOf(b & HEX_FF)));
        }
        return sb.toString();
    }

    private static String ipv6MaskLenToBinary(int maskLen) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < 128; i++) {
            if (i < maskLen) {
                stringBuilder.append(1);
            } else {
                stringBuilder.append(0);
            }
        }
        return stringBuilder.toString();
    }

    private static String binToHexIpV6(String binStr) {
        StringBuilder stringBuilder = new StringBuilder();
        // i takes the values 0, 16, ..., 112, giving 8 groups; a colon follows every group but the
        // last.
        for (int i = 0; i <= 128 - IPV6_PART_LENGTH; i += IPV6_PART_LENGTH) {
            stringBuilder.append(binaryToHex(binStr.substring(i, i + IPV6_PART_LENGTH)));
            if (i != 128 - IPV6_PART_LENGTH) {
                stringBuilder.append(":");
            }
        }
        return stringBuilder.toString();
    }

    private static String binaryToHex(String bin) {
        return Integer.toHexString(Integer.parseInt(bin, RADIX_BIN));
    }

    /**
     * Strips up to two leading zeros per segment and maps an all-zero segment to "0", e.g. 010 ->
     * 10, 001 -> 1, 000 -> 0.
     */
    static String normalizeIpv4(String ipv4) {
        Conditions.requireArgument(AddressCheckUtils.checkIpv4(ipv4), INVALID_IPV4);
        return Arrays.stream(ipv4.split("\\.")).map(str -> {
            if (str.indexOf(ZERO_CH) == 0) {
                String result = str.replaceFirst("0{1,2}", "");
                return StringUtils.isEmpty(result) ? "0" : result;
            }
            return str;
        }).collect(Collectors.joining("."));
    }
}
