/*
 * Shortens an IPv6 string. Each group loses its leading zeros, and when the string has no "::"
 * yet, the longest run of two or more zero groups is replaced by "::". getMaxZeroScope finds that
 * run as a start index and an exclusive end.
 */
package com.huawei.baize.avauger.net;

import java.util.Arrays;
import java.util.function.IntUnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * 压缩ipv6工具.
 */
final class CompressHelper {
    private CompressHelper() {}

    /**
     * ipv6 地址压缩工具
     *
     * @param ip ipv6地址
     * @return 压缩的ip
     */
    public static String compressIpv6(String ip) {
        int rawIndex = ip.indexOf("::");
        // ::形式地址
        if (rawIndex != -1) {
            String left = ip.substring(0, rawIndex);
            String[] leftParts = left.split(":");
            String leftString = Arrays.stream(leftParts)
                .map(CompressHelper::compressPart)
                .collect(Collectors.joining(":"));
            String right = ip.substring(rawIndex + "::".length());
            String[] rightParts = right.split(":");
            String rightString = Arrays.stream(rightParts)
                .map(CompressHelper::compressPart)
                .collect(Collectors.joining(":"));
            return leftString + "::" + rightString;
        }
        // 普通地址，寻找最大len范围的0闭包
        String[] parts = ip.split(":");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = compressPart(parts[i]);
        }
        // For example, "2001:0:0:1:0:0:0:1" has a run of 2 at index 1 and a run of 3 at index 4,
        // so scope is [4, 7] and the result is "2001:0:0:1::1".
        int[] scope = getMaxZeroScope(parts);
        if (scope[0] == -1) {
            // A lone zero group is never elided, so "1:0:2:3:4:5:6:7" keeps its single "0".
            return String.join(":", parts);
        }
        String left = String.join(":", Arrays.copyOfRange(parts, 0, scope[0]));
        String right = String.join(":", Arrays.copyOfRange(parts, scope[1], parts.length));
        // When all eight groups are zero, both sides are empty and the result is "::".
        return left + "::" + right;
    }

    private static int[] getMaxZeroScope(String[] array) {
        // Counts the consecutive "0" groups starting at idx, giving 0 when that group is not "0".
        IntUnaryOperator countZeroOperator = idx -> {
            if (!array[idx].equals("0")) {
                return 0;
            }
            int count = 1;
            for (int j = idx + 1; j < array.length; j++) {
                if (array[j].equals("0")) {
                    count++;
                } else {
                    break;
                }
            }
            return count;
        };
        int[] scope = IntStream.range(0, array.length)
            .map(countZeroOperator)
            .toArray();
        int maxIndex = 0;
        // The strict comparison keeps the first of several equally long runs.
        for (int i = 1; i < scope.length; i++) {
            if (scope[i] > scope[maxIndex]) {
                maxIndex = i;
            }
        }
        if (scope[maxIndex] > 1) {
            return new int[] {maxIndex, maxIndex + scope[maxIndex]};
        }
        if (scope[maxIndex] > 1) {
            return new int[] {maxIndex, maxIndex + scope[maxIndex]};
        }
        return new int[] {-1, -1};
    }

    private static String compressPart(String part) {
        for (int i = 0; i < part.length(); i++) {
            if (part.charAt(i) != '0') {
                return part.substring(i);
            }
        }
        // A group made only of zeros, such as "0000", becomes "0".
        return "0";
    }
}
