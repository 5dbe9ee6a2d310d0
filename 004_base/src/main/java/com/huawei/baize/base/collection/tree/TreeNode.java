package com.huawei.baize.base.collection.tree;

import java.util.Iterator;

/**
 * 树节点
 */
public interface TreeNode {
    /**
     * 子节点迭代器
     *
     * @return 子节点迭代器
     */
    Iterator<TreeNode> getChildrenIterator();
}
