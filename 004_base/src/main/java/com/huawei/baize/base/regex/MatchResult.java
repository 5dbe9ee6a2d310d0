/*
 * Holds the capture-group values of one regex match, with list position 0 holding group 1, and
 * returns them by group number or as a stream.
 */
package com.huawei.baize.base.regex;

import com.huawei.baize.base.annotations.Nullable;
import com.huawei.baize.base.common.Conditions;

import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/**
 * 正则表达式的匹配结果
 */
public class MatchResult {
    /**
     * Entries may be null for groups that took no part in the match, since Matcher.group returns
     * null for those.
     */
    private List<String> groupValues;

    /**
     * 返回第一个捕获组的匹配内容.
     *
     * @return 返回匹配的内容.
     */
    @Nullable
    public String getGroup() {
        if (groupValues.isEmpty()) {
            return null;
        }

        return groupValues.get(0);
    }

    /**
     * 返回匹配到的索引值, 当为0时, 同{@link #getGroup()}方法.
     *
     * @param groupIndex 返回匹配的指定索引值.
     * @return 返回匹配中特定的index返回的匹配内容.
     */
    @Nullable
    public String getGroup(int groupIndex) {
        Conditions.requireArgument(groupIndex >= 0, "groupIndex must be no less than zero.");
        Conditions.requireArgument(groupIndex <= groupValues.size(),
            String.format(Locale.ROOT, "groupIndex is %s, groupValuesSize %s",
                groupIndex, groupValues.size()));

        // An empty result returns null for index 0, the only index the range check allows then.
        if (groupValues.isEmpty()) {
            return null;
        }

        // Indexes 0 and 1 both return group 1, and index n returns list element n-1. With two
        // groups, index 2 gives the second group, the highest index the check allows.
        return groupIndex == 0 ? groupValues.get(groupIndex) : groupValues.get(groupIndex - 1);
    }

    /**
     * 返回整个匹配的列表.
     *
     * @return 全部匹配到的内容列表.
     */
    public Stream<String> getGroups() {
        return groupValues.stream();
    }

    public MatchResult(List<String> groupValues) {
        this.groupValues = groupValues;
    }
}
