package com.huawei.baize.avauger.graph;

/**
 * 内部图资源：自定义节点、边与内部整数编号之间的转换。
 *
 * @param <N> 节点类型
 * @see StandardInnerResource
 */
interface InnerResource<N> {
    N toNode(int mapNode);

    int toInnerNode(N node);

    Edge<N> toEdge(int mapEdge);

    int toInnerEdge(Edge<N> edge);

    InnerGraph asInnerGraph();
}
