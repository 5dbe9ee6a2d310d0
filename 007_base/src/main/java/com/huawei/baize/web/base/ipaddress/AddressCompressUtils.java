/*
 * Converts IPv6 text between a shortened form and a full form, with CIDR variants that split off
 * the "/prefix" part and reattach it unchanged. In the shortened form leading zeros are dropped
 * and the longest run of zero groups becomes "::". In the full form there are eight four-digit
 * groups. Both directions first rewrite any dotted IPv4 segment into hex via replaceIpv4WithHex.
 * Compression then validates with AddressCheckUtils.checkIpv6 through Conditions.requireArgument,
 * while completion only requires non-blank input. Every helper is static and works on local
 * arrays, so there is no shared state.
 */
package com.huawei.baize.web.base.ipaddress;

import com.huawei.baize.base.common.Conditions;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IPv6地址压缩与补全工具类
 */
public final class AddressCompressUtils {

    private static final Logger log = LoggerFactory.getLogger(AddressCompressUtils.class);

    /**
     * IPV6 非法格式错误消息
     */
    private static final String INVALID_IPV6 = "Invalid IPv6 address format.";

    /**
     * ipv6分隔符
     */
    private static final String IPV6_SEPARATOR = ":";

    /**
     * ipv6零压缩符
     */
    private static final String IPV6_ZERO_ZIP = "::";

    /**
     * 四个0
     */
    private static final String ZEROS = "0000";

    /**
     * 前斜杠
     */
    private static final String FORWARD_SLASH = "/";

    /**
     * 匹配多个连续0
     */
    private static final Pattern MAX_ZERO_PATTERN = Pattern.compile("0{2,}");

    private AddressCompressUtils() {

    }

    /**
     * 压缩IPv6字符串
     *
     * @note 废弃警告：需要修改为
     * {@link AddressCompressUtils#compressIpv6(java.lang.String)}
     * @param ipv6Full 原始ipv6地址
     * @return 标准格式ipv6字符串
     */
    @Deprecated
    public static String compressIPV6(String ipv6Full) {
        return compressIpv6(ipv6Full);
    }

    /**
     * 返回无前导零的cidr ipv6地址
     *
     * @param cidrIp ip地址
     * @return 返回压缩后的ip地址
     */
    public static String compressCidrIpv6(String cidrIp) {
        Conditions.requireArgument(CidrCheckUtils.checkCidrIpv6(cidrIp), INVALID_IPV6);
        // 去掉前导0
        String[] ipAndPrefixLen = cidrIp.split(FORWARD_SLASH);
        // Example: "2001:0db8:0000:0000:0000:0000:0000:0001/64" splits into the address and "64",
        // and the address compresses to "2001:db8::1", giving "2001:db8::1/64".
        String compressIp = compressIpv6(ipAndPrefixLen[0]);
        return compressIp + FORWARD_SLASH + ipAndPrefixLen[1];
    }

    /**
     * 压缩IPv6字符串
     *
     * @param ipv6Full 原始ipv6地址
     * @return 标准格式ipv6字符串
     */
    public static String compressIpv6(String ipv6Full) {
        String ipv6 = ipv6Full;
        // 将 混合ipv4的ipv6 中的ipv4转为16进制格式
        if (ipv6Full.contains(".")) {
            ipv6 = replaceIpv4WithHex(ipv6Full);
        }

        Conditions.requireArgument(AddressCheckUtils.checkIpv6(ipv6), INVALID_IPV6);

        // 判断是否已包含::
        int zipIndex = ipv6.indexOf(IPV6_ZERO_ZIP);
        // If "::" is already present, each side only loses leading zeros and no further run is
        // folded. For example "0000:0000::1" becomes "0:0::1". An empty side splits to one empty
        // item and joins to "", so "::1" stays "::1".
        if (zipIndex != -1) {
            // 去掉前导0，存在::，需要分段处理
            String[] leftArray = delPreZero(ipv6.substring(0, zipIndex));
            String[] rightArray = delPreZero(ipv6.substring(zipIndex + IPV6_ZERO_ZIP.length()));
            return String.join(IPV6_SEPARATOR, leftArray) + IPV6_ZERO_ZIP + String.join(IPV6_SEPARATOR, rightArray);
        }

        // 去掉前导0
        String[] itemArray = delPreZero(ipv6);

        // 计算最大连续0长度的索引
        int[] zipItems = getMaxZero(itemArray);
        int start = zipItems[0];
        int end = zipItems[1];

        // No run of two or more "0" groups exists. A single zero group therefore stays as "0" and
        // the result has no "::".
        if (start == -1 || end == -1) {
            return String.join(IPV6_SEPARATOR, itemArray);
        }

        // 将连续0替换为::
        String left = String.join(IPV6_SEPARATOR, Arrays.copyOfRange(itemArray, 0, start));
        // end is the exclusive end of the run, so copying from end keeps the groups after it. A
        // run at the tail leaves right empty and yields an address ending in "::".
        String right = String.join(IPV6_SEPARATOR, Arrays.copyOfRange(itemArray, end, itemArray.length));
        // 合并
        return left + IPV6_ZERO_ZIP + right;
    }

    /**
     * 将ipv6标准地址不补零的完整地址
     *
     * @note 废弃警告：需要修改为
     * {@link AddressCompressUtils#completeIpv6(java.lang.String)}
     * @param ipv6 ipv6地址
     * @return 补零后的结果
     */
    @Deprecated
    public static String completeIPV6(String ipv6) {
        return completeIpv6(ipv6);
    }

    /**
     * 将ipv6标准地址不补零的完整地址
     *
     * @param cidrIp ipv6地址
     * @return 补零后的结果
     */
    public static String completeCidrIpv6(String cidrIp) {
        // Only a non-blank string containing "/" is required here; the address part is not
        // validated before completion.
        Conditions.requireArgument(StringUtils.isNotBlank(cidrIp) && cidrIp.contains(FORWARD_SLASH));
        // 分离地址与前缀长度后补全地址
        String[] ipAndPrefixLen = cidrIp.split(FORWARD_SLASH);
        String completeIp = completeIpv6(ipAndPrefixLen[0]);
        return completeIp + FORWARD_SLASH + ipAndPrefixLen[1];
    }

    /**
     * 将ipv6标准地址不补零的完整地址
     *
     * @param ipv6Full ipv6地址
     * @return 补零后的结果
     */
    public static String completeIpv6(String ipv6Full) {
        Conditions.requireArgument(StringUtils.isNotBlank(ipv6Full));
        String ipv6 = ipv6Full;
        // 将 混合ipv4的ipv6 中的ipv4转为16进制格式
        if (ipv6Full.contains(".")) {
            ipv6 = replaceIpv4WithHex(ipv6Full);
        }
        // Start from eight "0000" groups. parseLeft fills from the front and parseRight fills the
        // back, so untouched slots stand for the "::" gap. For example "fe80::1" gives
        // arr[0]="fe80" and arr[7]="0001".
        String[] arr = new String[8];
        Arrays.fill(arr, ZEROS);
        if (ipv6.startsWith(IPV6_ZERO_ZIP)) {
            parseRight(arr, ipv6.substring(IPV6_ZERO_ZIP.length()));
            return String.join(IPV6_SEPARATOR, arr);
        } else if (ipv6.endsWith(IPV6_ZERO_ZIP)) {
            parseLeft(arr, ipv6.substring(0, ipv6.length() - IPV6_ZERO_ZIP.length()));
            return String.join(IPV6_SEPARATOR, arr);
        } else if (ipv6.contains(IPV6_ZERO_ZIP)) {
            String[] items = ipv6.split(IPV6_ZERO_ZIP);
            parseLeft(arr, items[0]);
            parseRight(arr, items[1]);
            return String.join(IPV6_SEPARATOR, arr);
        } else {
            // Without "::" the groups fill from index 0. More than eight groups would throw
            // ArrayIndexOutOfBoundsException, which ipV6ToByteArray catches.
            parseLeft(arr, ipv6);
            return String.join(IPV6_SEPARATOR, arr);
        }
    }

    /**
     * 将 ipv6 中的 ipv4 部分转换为16进制表示
     *
     * @param mixStringWithIpv4 混合ipv4的ipv6地址
     * @return 返回替换ipv4后的字符串
     */
    private static String replaceIpv4WithHex(String mixStringWithIpv4) {
        String ipv6 = mixStringWithIpv4;
        // 将ipv4地址部分替换为16进制形式
        String[] segments = ipv6.split(IPV6_SEPARATOR, -1);
        for (String segment : segments) {
            // 将ipv6中的ipv4部分替换为16进制
            if (segment.contains(".")) {
                String hexIpv4 = AddressConvertUtils.ipv4ToIpv6Hex(segment);
                ipv6 = ipv6.replace(segment, hexIpv4);
            }
        }
        return ipv6;
    }

    private static String[] delPreZero(String ipv6) {
        // The limit of -1 keeps empty pieces, so group positions match the original text.
        String[] items = ipv6.split(IPV6_SEPARATOR, -1);
        for (int i = 0; i < items.length; i++) {
            items[i] = removeLeadingZeros(items[i]);
        }
        return items;
    }

    /**
     * Strips leading '0' characters, for example "00a0" becomes "a0". An all-zero group collapses
     * to "0", and null or empty input is returned as is.
     */
    private static String removeLeadingZeros(String number) {
        if (number == null || number.isEmpty()) {
            return number;
        }

        for (int i = 0; i < number.length(); i++) {
            if (number.charAt(i) != '0') {
                return number.substring(i);
            }
        }
        // 如果都是零，则返回0
        return "0";
    }

    /* 最多的零 */
    private static int[] getMaxZero(String[] ipArray) {
        // The array is cloned so the caller's groups survive. Every group other than "0" becomes
        // "-", so the joined string has one character per group and match offsets equal group
        // indices. Example: groups 2001,db8,0,0,0,0,0,1 give "--00000-", so start=2 and end=7. The
        // strict < keeps the first of equally long runs.
        String[] iparr = ipArray.clone();
        for (int i = 0; i < iparr.length; i++) {
            if (!"0".equals(iparr[i])) {
                iparr[i] = "-";
            }
        }

        Matcher matcher = MAX_ZERO_PATTERN.matcher(String.join("", iparr));
        int maxLen = 0;
        int start = -1;
        int end = -1;
        while (matcher.find()) {
            if (maxLen < matcher.group().length()) {
                maxLen = matcher.group().length();
                start = matcher.start();
                end = matcher.end();
            }
        }
        return new int[] {start, end};
    }

    private static void parseLeft(String[] arr, String str) {
        String[] items = str.split(IPV6_SEPARATOR);
        for (int i = 0; i < items.length; i++) {
            // Prepending "0000" and keeping the last four characters pads each group: "1" becomes
            // "0001" and "db8" becomes "0db8". The split has no limit, so trailing empty items are
            // dropped.
            String a = (ZEROS + items[i]);
            arr[i] = a.substring(a.length() - ZEROS.length());
        }
    }

    private static void parseRight(String[] arr, String str) {
        String[] items = str.split(IPV6_SEPARATOR);
        for (int i = 0; i < items.length; i++) {
            String a = (ZEROS + items[i]);
            // The groups are right-aligned at index i+8-items.length, so two groups land at
            // indexes 6 and 7.
            arr[i + 8 - items.length] = a.substring(a.length() - ZEROS.length());
        }
    }

}
