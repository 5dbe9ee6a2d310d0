package com.huawei.baize.base.math;

import com.huawei.baize.base.common.Conditions;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 区间工具类
 *
 */
public final class SectionUtils {

    private SectionUtils() {
    }

    /**
     * 左闭右闭区间
     *
     * @param min 最小值
     * @param max 最大值
     * @return 左闭右闭区间
     */
    public static Section buildSection(double min, double max) {
        return new Section(min, true, max, true);
    }

    /**
     * 左开右闭区间
     *
     * @param min 最小值
     * @param max 最大值
     * @return 左开右闭区间
     */
    public static Section buildSectionEI(double min, double max) {
        return new Section(min, false, max, true);
    }

    /**
     * 左闭右开区间
     *
     * @param min 最小值
     * @param max 最大值
     * @return 左闭右开区间
     */
    public static Section buildSectionIE(double min, double max) {
        return new Section(min, true, max, false);
    }

    /**
     * 左开右开区间
     *
     * @param min 最小值
     * @param max 最大值
     * @return 左开右开区间
     */
    public static Section buildSectionEE(double min, double max) {
        return new Section(min, false, max, false);
    }

    /**
     * 判断值是否在区间内
     *
     * @param section 区间
     * @param value   值
     * @return 区间内返回true，否则返回false
     */
    public static boolean isBetween(Section section, double value) {
        return section.isBetween(value);
    }

    /**
     * 判断区间是否重叠，不区分区间的先后顺序
     *
     * @param section1 区间1
     * @param section2 区间2
     * @return 区间重叠返回true，否则返回false
     */
    public static boolean isOverlap(Section section1, Section section2) {
        return Section.isOverlap(section1, section2);
    }

    /**
     * 合并区间
     *
     * @param sections 需要合并的区间
     * @return 合并后的区间列表
     */
    public static List<Section> merge(@NonNull List<Section> sections) {
        // An empty list is rejected here and a null list by @NonNull. The sorted copy is worked
        // on, so the input order is left as it was.
        Conditions.requireArgument(CollectionUtils.isNotEmpty(sections));
        return mergeSortedSections(sortSectionsByMin(sections));
    }

    /**
     * 在现有的区间组中插入新区间，然后进行区间合并
     *
     * @param sections 现有区间组
     * @param section  新区间
     * @return 合并后的区间列表
     */
    public static List<Section> insert(@NonNull List<Section> sections, Section section) {
        // The section is added to the caller's list, so that list must be modifiable and still
        // holds the new section afterwards.
        sections.add(section);
        return merge(sections);
    }


    // 按照最小值，排序
    private static List<Section> sortSectionsByMin(List<Section> sections) {
        // The sort is stable, so sections with equal min keep their input order.
        return sections.stream()
                .sorted(Comparator.comparing(Section::getMin))
                .collect(Collectors.toList());
    }


    // 合并区间
    private static List<Section> mergeSortedSections(List<Section> sortedSections) {
        List<Section> mergedSections = new LinkedList<>();

        // The loop visits this first section again and merges it with itself, which leaves it
        // unchanged.
        Section lastSection = sortedSections.get(0);
        // Example: [1,2], (2,3) and [5,6] give [1,3) and [5,6], because [1,2] closes the shared
        // point 2.
        for (Section currSection : sortedSections) {
            if (isOverlap(lastSection, currSection)) {
                lastSection = Section.merge(lastSection, currSection);
            } else {
                mergedSections.add(lastSection);
                lastSection = currSection;
            }
        }

        mergedSections.add(lastSection);
        return mergedSections;
    }

}
