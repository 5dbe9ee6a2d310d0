/*
 * Wraps java.util.regex for one-off matching. firstMatch and allMatch turn capture groups into
 * MatchResult objects, while contains and matches report only whether the text matches. Each call
 * compiles the regex anew, except the matches overload that takes a ready Pattern.
 */
package com.huawei.baize.base.regex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * 正则表达式的匹配结果的工具类.
 */
public final class RegexMatchUtils {
    private RegexMatchUtils() {
    }

    /**
     * 获取第一个出现的匹配值.
     *
     * @param regex 正则表达式规则
     * @param text 需要匹配的对象
     * @return 返回第一次匹配到的内容.
     */
    public static MatchResult firstMatch(String regex, String text) {
        Objects.requireNonNull(regex);
        Objects.requireNonNull(text);

        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(text);

        // groupCount comes from the pattern and is known before find, so a regex without capture
        // groups returns an empty result without searching. Group 0, the whole match, is never
        // included.
        if (matcher.groupCount() > 0 && matcher.find()) {
            List<String> res = new ArrayList<>(matcher.groupCount());
            for (int i = 1; i <= matcher.groupCount(); i++) {
                res.add(matcher.group(i));
            }

            return new MatchResult(res);
        } else {
            return new MatchResult(Collections.emptyList());
        }
    }

    /**
     * 获取所有匹配值.
     *
     * @param regex 正则表达式规则
     * @param text 需要匹配的对象
     * @return 返回全部匹配到的内容.
     */
    public static List<MatchResult> allMatch(String regex, String text) {
        Objects.requireNonNull(regex);
        Objects.requireNonNull(text);

        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(text);

        // Each find resumes after the previous match, giving one MatchResult per occurrence. No
        // match gives an empty ArrayList, while a regex without groups gives
        // Collections.emptyList, which cannot be modified.
        if (matcher.groupCount() > 0) {
            List<MatchResult> result = new ArrayList<>();
            while (matcher.find()) {
                List<String> res = new ArrayList<>(matcher.groupCount());
                for (int i = 1; i <= matcher.groupCount(); i++) {
                    res.add(matcher.group(i));
                }

                result.add(new MatchResult(res));
            }

            return result;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * 判断text中是否存在匹配regex的内容.
     *
     * @param regex 正则表达式的传参
     * @param text 判断是否包含的文本
     * @return 是否包含处理结果
     */
    public static boolean contains(String regex, String text) {
        // A null or empty regex or text gives false rather than an exception. Unlike matches, find
        // accepts a match anywhere in the text.
        if (StringUtils.isEmpty(regex) || StringUtils.isEmpty(text)) {
            return false;
        }

        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(text);
        return matcher.find();
    }

    /**
     * 判断正则表达式和待判别的字符串是否匹配.
     *
     * @param regex 正则表达式的传参
     * @param text 待判断的文本
     * @return 判别结果
     */
    public static boolean matches(String regex, String text) {
        if (StringUtils.isEmpty(regex) || StringUtils.isEmpty(text)) {
            return false;
        }

        // The whole text must match, so matches("\\d+", "a1") is false while contains gives true.
        return Pattern.matches(regex, text);
    }

    /**
     * 判断正则表达式和待判别的字符串是否匹配.
     *
     * @param regexPattern 正则表达式的传参
     * @param text 待判断的文本
     * @return 判别结果
     */
    public static boolean matches(Pattern regexPattern, String text) {
        if (regexPattern == null || StringUtils.isEmpty(text)) {
            return false;
        }

        return regexPattern.matcher(text).matches();
    }
}
