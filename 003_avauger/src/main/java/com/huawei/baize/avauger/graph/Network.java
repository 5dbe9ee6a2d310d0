package com.huawei.baize.avauger.graph;

import java.util.Set;

/**
 * 连接图：每条边绑定一个连接对象，允许平行连接时两节点间可有多个连接对象。
 *
 * @param <N> 节点类型
 * @param <L> 连接对象类型
 * @see StandardNetwork
 */
public interface Network<N, L> extends Graph<N> {
    Set<L> links();

    Set<L> inLinks(N node);

    Set<L> outLinks(N node);

    Edge<N> relativeEdge(L link);

    boolean isAllowParallel();
}
