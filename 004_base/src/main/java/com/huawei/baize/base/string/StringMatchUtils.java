/*
 * Reports which entries of an ordered substring list occur one after another in a target string,
 * returning their list positions.
 */
package com.huawei.baize.base.string;

import java.util.ArrayList;
import java.util.List;

public final class StringMatchUtils {
    private StringMatchUtils() {
    }

    /**
     * 在一个有序的子串数组中匹配目标串，目标中的匹配子串顺序需要根数组的顺序一致，并返回匹配结果。
     * <p>
     * 例如，matches("appdiff",{"ap","pp","dif"}) 将返回 0,2
     * 明确：返回匹配到子串的坐标序列
     *
     * @param target 目标串
     * @param subStr 有序的子串数组
     * @return 匹配结果
     */
    public static List<Integer> matches(String target, List<String> subStr) {
        int index = 0;
        List<Integer> result = new ArrayList<>();
        for (int i = 0; i < subStr.size(); i++) {
            int temp = target.indexOf(subStr.get(i), index);
            if (temp != -1) {
                result.add(i);
                // Searching resumes after each match, and an unmatched substring leaves the
                // position unchanged, e.g. "appdiff" with [ap, pp, dif] yields 0 and 2.
                index = temp + subStr.get(i).length();
                if (index >= target.length()) {
                    return result;
                }
            }
        }
        return result;
    }
}
