package com.huawei.baize.base.string;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * List与字符串转换辅助类
 *
 */
final class StringListConvertHelper {
    private StringListConvertHelper() {
    }

    /**
     * 把List转String方法，并指定分隔符  不会拦截空值
     *
     * @param list
     * @param delimiter
     * @return list string
     */
    static String listToString(List<?> list, String delimiter) {
        Objects.requireNonNull(delimiter);
        // A null or empty list gives "". The delimiter must still be non-null.
        if (CollectionUtils.isEmpty(list)) {
            return "";
        }
        // No filter runs here, so a null element fails in Object::toString.
        return list.stream().map(Object::toString).collect(Collectors.joining(delimiter));
    }

    /**
     * 把List转String方法，并指定分隔符  需要指定拦截器
     *
     * @param list
     * @param delimiter
     * @param filter
     * @return list string
     */
    static String listToString(List<?> list, String delimiter, Predicate<? super Object> filter) {
        Objects.requireNonNull(delimiter);
        if (CollectionUtils.isEmpty(list)) {
            return "";
        }
        // The filter runs before toString, so a filter that rejects null keeps null elements away
        // from toString.
        return list.stream()
                .filter(filter)
                .map(Object::toString)
                .collect(Collectors.joining(delimiter));
    }

    /**
     * 把List转String方法，并指定分隔符
     *
     * @param list
     * @param delimiter
     * @param filter
     * @param mapper
     * @return list string
     */
    static String listToString(List<?> list, String delimiter, Predicate<? super Object> filter, Function<? super Object, String> mapper) {
        Objects.requireNonNull(delimiter);
        if (CollectionUtils.isEmpty(list)) {
            return "";
        }
        // The mapper is applied only to elements that passed the filter.
        return list.stream()
                .filter(filter)
                .map(mapper)
                .collect(Collectors.joining(delimiter));
    }

    /**
     * list string with mapper
     *
     * @param list      list
     * @param delimiter delimiter
     * @param mapper    function
     * @return string
     */
    static String listToStringWithMapper(List<?> list, String delimiter, Function<? super Object, String> mapper) {
        Objects.requireNonNull(delimiter);
        if (CollectionUtils.isEmpty(list)) {
            return "";
        }
        return list.stream()
                .map(mapper)
                .collect(Collectors.joining(delimiter));
    }

    /**
     * 通用转List方法，通过分隔符
     *
     * @param sourceStr
     * @param delimiter
     * @return string list
     */
    static List<String> stringToList(String sourceStr, String delimiter) {
        if (StringUtils.isEmpty(sourceStr)) {
            // This branch returns a new mutable ArrayList. The split branch returns a fixed-size
            // Arrays.asList view, so add/remove on the result depends on the input.
            return new ArrayList<>();
        }
        // StringUtils.split treats each character of the delimiter as a separator and drops empty
        // tokens. For example, "a,,b" with "," gives [a, b]. A null delimiter splits on
        // whitespace.
        return Arrays.asList(StringUtils.split(sourceStr, delimiter));
    }

    /**
     * 通用转List方法，通过分隔符拆分后使用mapper转换
     *
     * @param sourceStr
     * @param delimiter
     * @param mapper
     * @param <T>
     * @return T list
     */
    static <T> List<T> stringToList(String sourceStr, String delimiter, Function<String, ? extends T> mapper) {
        if (StringUtils.isEmpty(sourceStr)) {
            return new ArrayList<>();
        }
        // The mapper sees each non-empty token in order.
        return Stream.of(StringUtils.split(sourceStr, delimiter)).map(mapper).collect(Collectors.toList());
    }

    /**
     * 通用转List方法，通过分隔符拆分，经filter过滤后使用mapper转换
     *
     * @param sourceStr source string
     * @param delimiter delimiter
     * @param filter    predicate
     * @param mapper    function
     * @param <T>       type
     * @return list
     */
    static <T> List<T> stringToList(String sourceStr, String delimiter, Predicate<? super String> filter, Function<String, ? extends T> mapper) {
        if (StringUtils.isEmpty(sourceStr)) {
            return new ArrayList<>();
        }
        // Tokens are filtered first, so the mapper only sees tokens that the filter accepts.
        return Stream.of(StringUtils.split(sourceStr, delimiter)).filter(filter).map(mapper).collect(Collectors.toList());
    }
}
