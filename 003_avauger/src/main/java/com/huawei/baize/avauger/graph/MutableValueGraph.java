package com.huawei.baize.avauger.graph;

/**
 * 可变带值图。
 *
 * @param <N> 节点类型
 * @param <V> 边值类型
 * @see StandardMutableValueGraph
 */
public interface MutableValueGraph<N, V> extends ValueGraph<N, V> {
    boolean addNode(N node);

    V putEdgeValue(N nodeU, N nodeV, V value);

    V putEdgeValue(Edge<N> edge, V value);

    boolean removeNode(N node);

    V removeEdge(N nodeU, N nodeV);

    V removeEdge(Edge<N> edge);
}
