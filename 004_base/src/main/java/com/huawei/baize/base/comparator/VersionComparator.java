/*
 * Compares dot-separated version strings segment by segment. A longer segment counts as larger
 * before any text comparison, so numeric parts order correctly without parsing.
 */
package com.huawei.baize.base.comparator;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class VersionComparator implements Comparator<String>, Serializable {
    private static final long serialVersionUID = -4109126965370828837L;

    @Override
    public int compare(String o1, String o2) {
        // 如果o1与o2都为null，认为是相等的
        if (o1 == null && o2 == null) {
            return 0;
        }

        if (o1 == null) {
            return -1;
        }
        if (o2 == null) {
            return 1;
        }

        if (o1.equals(o2)) {
            return 0;
        }

        List<String> list1 = Arrays.asList(StringUtils.split(o1, "."));
        List<String> list2 = Arrays.asList(StringUtils.split(o2, "."));
        int len = Math.min(list1.size(), list2.size());
        int resValue = 0;
        for (int i = 0; i < len; i++) {
            // Length comes first: for "1.10" against "1.9" the second segments differ by 2 - 1 =
            // 1, so 1.10 sorts after 1.9.
            resValue = list1.get(i).length() - list2.get(i).length();
            if (resValue == 0) {
                resValue = list1.get(i).compareTo(list2.get(i));
            }

            if (resValue != 0) {
                break;
            }
        }

        // When all shared segments are equal, the version with more segments is larger, e.g.
        // "1.2.1" sorts after "1.2".
        return resValue == 0 ? (list1.size() - list2.size() > 0 ? 1 : -1) : resValue;
    }
}
