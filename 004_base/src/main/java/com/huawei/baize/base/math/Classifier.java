package com.huawei.baize.base.math;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

/**
 * Groups equal elements and records their positions and ratios.
 *
 */
public final class Classifier {

    private Classifier() {
    }


    /**
     * Represents one distinct value, the positions where it occurs in the list, and its ratio to
     * the list size.
     */
    @Getter
    @EqualsAndHashCode
    public static class Color<T> {
        @NonNull
        private T type;
        private List<Integer> indexs = new ArrayList<>();
        private double ratio;

        Color(T type, List<Integer> indexs, int total) {
            this.type = type;
            this.indexs = indexs;
            this.ratio = MathUtils.quotient(indexs.size(), total);
        }

        private Color<T> addIndex(int idx) {
            indexs.add(idx);
            return this;
        }

        private void flush(int total) {
            this.ratio = MathUtils.quotient(indexs.size(), total);
        }

        public Color(@NonNull T type) {
            this.type = type;
        }
    }

    /**
     * classify the list.
     *
     * @param list list
     * @param <T>  type
     * @return colors
     */
    public static <T> List<T> getColour(@NonNull List<T> list) {
        return getColourStatistics(list).stream().map(Color::getType).collect(Collectors.toList());
    }


    /**
     * classify the list.
     *
     * @param array array
     * @param <T>   type
     * @return colors
     */
    public static <T> List<T> getColour(@NonNull T[] array) {
        return getColourStatistics(array).stream().map(Color::getType).collect(Collectors.toList());
    }

    /**
     * class the list.
     *
     * @param list list
     * @param <T>  type
     * @return list of Color<T>
     */
    public static <T> List<Color<T>> getColourStatistics(@NonNull List<T> list) {
        // Grouping uses equals and hashCode. The result follows HashMap iteration order, not
        // first-occurrence order.
        Map<T, Color<T>> colors = new HashMap<>();
        for (int i = 0; i < list.size(); i++) {
            Color<T> color = colors.get(list.get(i));
            if (color != null) {
                color.addIndex(i);
            } else {
                colors.put(list.get(i), new Color<T>(list.get(i)).addIndex(i));
            }
        }
        // The ratio is set only once all indexes are known, from MathUtils.quotient(count, list
        // size). For example, [a, b, a] gives a with indexes [0, 2].
        return colors.values().stream().peek(color -> color.flush(list.size()))
                .collect(Collectors.toList());
    }

    /**
     * class the list.
     *
     * @param array array
     * @param <T>   type
     * @return list of Color<T>
     */
    public static <T> List<Color<T>> getColourStatistics(@NonNull T[] array) {
        // Arrays.asList wraps the array without copying it.
        return getColourStatistics(Arrays.asList(array));
    }
}
