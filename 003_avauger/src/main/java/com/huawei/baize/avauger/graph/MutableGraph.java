/*
 * Adds insertion and removal of nodes and edges to Graph; each reports a boolean, and edges are
 * given by endpoints or as an Edge.
 */
package com.huawei.baize.avauger.graph;

/**
 * 可变无值图。
 *
 * @param <N> 节点类型
 * @see StandardMutableGraph
 */
public interface MutableGraph<N> extends Graph<N> {
    boolean addNode(N node);

    boolean putEdge(N nodeU, N nodeV);

    boolean putEdge(Edge<N> edge);

    boolean removeNode(N node);

    boolean removeEdge(N nodeU, N nodeV);

    boolean removeEdge(Edge<N> edge);
}
