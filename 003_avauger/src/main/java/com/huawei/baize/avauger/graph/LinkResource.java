package com.huawei.baize.avauger.graph;

import java.util.Set;

/**
 * 连接资源：连接对象与边之间的双向对应。
 *
 * @param <N> 节点类型
 * @param <L> 连接对象类型
 * @see StandardLinkResource
 */
interface LinkResource<N, L> {
    Edge<N> addLink(N nodeU, N nodeV, L link);

    Edge<N> removeLink(L link);

    L getLink(Edge<N> edge);

    Edge<N> getEdge(L link);

    Set<L> links();

    void setAllowParallel(boolean allowParallel);

    boolean isAllowParallel();
}
