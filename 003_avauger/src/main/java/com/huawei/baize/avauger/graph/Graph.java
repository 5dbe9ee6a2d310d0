package com.huawei.baize.avauger.graph;

import java.util.Set;

/**
 * 图：节点与连接节点的边。
 *
 * @param <N> 图中节点的类型
 */
public interface Graph<N> {
    /**
     * 图中的所有节点。
     *
     * @return 节点集合
     */
    Set<N> nodes();

    /**
     * 图中的所有边。
     *
     * @return 边集合
     */
    Set<Edge<N>> edges();

    /**
     * 是否有向图。
     *
     * @return true为有向图
     */
    boolean isDirected();

    /**
     * 是否允许自环。
     *
     * @return true为允许自环
     */
    boolean isSelfLoop();

    /**
     * 与指定节点相邻的节点。
     *
     * @param node 节点
     * @return 前驱与后继节点的集合
     */
    Set<N> adjacentNodes(N node);

    /**
     * 指定节点的前驱节点。
     *
     * @param node 节点
     * @return 前驱节点集合
     */
    Set<N> predecessors(N node);

    /**
     * 指定节点的后继节点。
     *
     * @param node 节点
     * @return 后继节点集合
     */
    Set<N> successors(N node);
}
