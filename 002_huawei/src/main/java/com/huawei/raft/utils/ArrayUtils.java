/*
 * Picks a random set of distinct indexes by shuffling 0..n-1 in place with a Fisher–Yates pass and
 * keeping a prefix of the result.
 */
package com.huawei.raft.utils;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于随机选取list中的元素，各元素位置视为等价的
 */
public final class ArrayUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(ArrayUtils.class);

    private ArrayUtils() {
    }

    private static void swap(List<Integer> arr, int elemI, int elemJ) {
        Integer tmp = arr.get(elemI);
        arr.set(elemI, arr.get(elemJ));
        arr.set(elemJ, tmp);
    }

    /**
     * 将各元素散乱排布在list中
     *
     * @param arr 待排序list
     */
    private static void shuffle(List<Integer> arr) {
        // Each step swaps a random position in [0, i) into slot i-1, fixing the list from the end
        // backwards; a list of size 0 or 1 is left unchanged.
        for (int i = arr.size(); i > 0; i--) {
            int randInd = 0;
            try {
                randInd = SecureRandom.getInstanceStrong().nextInt(i);
            } catch (NoSuchAlgorithmException e) {
                LOGGER.warn("no secure algorithm can be applied.");
            }
            swap(arr, randInd, i - 1);
        }
    }

    /**
     * 创建并打乱有序list，得到index的前toCutNum+1位
     *
     * @param totalNum 集群中的总节点数
     * @param toCutNum 需要删去的不健康节点数
     */
    public static List<Integer> randomIndexSublist(int totalNum, int toCutNum) {
        List<Integer> indexes = IntStream.range(0, totalNum)
                .boxed().collect(Collectors.toList());
        shuffle(indexes);
        // Returns toCutNum+1 indexes as a view of the shuffled list; for example, totalNum 5 and
        // toCutNum 1 give two distinct values from 0..4. A toCutNum+1 larger than totalNum throws
        // IndexOutOfBoundsException.
        return indexes.subList(0, toCutNum + 1);
    }

}
