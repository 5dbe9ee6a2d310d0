/*
 * Declares a graph store of nodes, edges and edge values, with edges addressed by endpoints or as
 * an Edge, plus the direction and self-loop flags.
 */
package com.huawei.baize.avauger.graph;

/**
 * 图资源：维护节点、边与边值。
 *
 * @param <N> 节点类型
 * @param <V> 边值类型
 * @see StandardResource
 */
interface Resource<N, V> {
    /**
     * 无值图和连接图的边值。
     */
    enum EdgeValue {
        /**
         * The only value, stored on every edge of graphs that carry no value.
         */
        DEFAULT
    }

    boolean addNode(N node);

    V putEdgeValue(N nodeU, N nodeV, V value);

    V putEdgeValue(Edge<N> edge, V value);

    V getEdgeValue(N nodeU, N nodeV);

    V getEdgeValue(Edge<N> edge);

    boolean removeNode(N node);

    V removeEdge(N nodeU, N nodeV);

    V removeEdge(Edge<N> edge);

    boolean isOrdered();

    void setSelfLoop(boolean allowSelfLoop);

    boolean isSelfLoop();
}
