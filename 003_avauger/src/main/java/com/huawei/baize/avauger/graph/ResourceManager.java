package com.huawei.baize.avauger.graph;

import java.util.Set;

/**
 * 资源管理：为图对象提供节点、边与邻接查询。
 *
 * @param <N> 节点类型
 * @param <V> 边值类型
 * @see StandardResourceManager
 */
interface ResourceManager<N, V> extends Resource<N, V>, InnerResource<N> {
    Set<N> nodes();

    Set<Edge<N>> edges();

    Set<N> adjacentNodes(N node);

    Set<N> predecessors(N node);

    Set<N> successors(N node);

    Set<Edge<N>> inEdges(N node);

    Set<Edge<N>> outEdges(N node);
}
