package com.huawei.baize.base.collection.tree;

import java.util.Iterator;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import lombok.NonNull;

public final class TreeUtils {
    private TreeUtils() {
    }

    /**
     * 深度节点遍历
     *
     * @param node        遍历的节点
     * @param biConsumer  遍历过程的数据处理方法
     * @param data        遍历过程的数据传递
     * @param <T>         数据泛型
     */
    public static <T> void deepRecursion(@NonNull TreeNode node, @NonNull BiConsumer<TreeNode, T> biConsumer, T data) {
        // Pre-order: a node is handled before its children, and the same data object is passed to
        // every call. Recursion depth equals tree depth.
        biConsumer.accept(node, data);
        Iterator<TreeNode> iterator = node.getChildrenIterator();
        while (iterator.hasNext()) {
            TreeNode curNode = iterator.next();
            deepRecursion(curNode, biConsumer, data);
        }
    }

    /**
     * 深度节点遍历
     *
     * @param node     遍历的节点
     * @param consumer 遍历过程的数据处理方法
     */
    public static void deepRecursion(@NonNull TreeNode node, @NonNull Consumer<TreeNode> consumer) {
        // The null data is never read, because the lambda ignores it.
        deepRecursion(node, (curNode, data) -> consumer.accept(curNode), null);
    }
}
