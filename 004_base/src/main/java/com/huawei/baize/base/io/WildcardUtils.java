package com.huawei.baize.base.io;

import com.huawei.baize.base.common.Conditions;

import java.io.File;
import java.util.Arrays;
import java.util.stream.Collectors;

final class WildcardUtils {

    private WildcardUtils() {
    }

    static String concatWildcard(String prefix, String nameWildcard) {
        // Patterns must name files only, with no path separators and no "**".
        Conditions.requireArgument(!nameWildcard.contains(File.separator));
        Conditions.requireArgument(!nameWildcard.contains("**"));

        if (!nameWildcard.contains(";")) {
            return prefix + nameWildcard;
        }

        return Arrays.stream(nameWildcard.split(";"))
            .map(nm -> prefix + nm.trim())
            .collect(Collectors.joining(";"));
    }
}
