/*
 * Answers graph queries for the Graph, ValueGraph and Network wrappers. Node and edge sets come
 * straight from the inherited maps. Neighbour and incident-edge queries convert a node to its
 * inner number, walk its in- or out-edges in the InnerGraph returned by asInnerGraph, and convert
 * the results back through toNode or toEdge.
 */
package com.huawei.baize.avauger.graph;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * 标准资源管理类。
 * <p>
 * 标准资源管理类实现了{@link ResourceManager}，用于在图对象构造时提供格式化的数据，供图对象调用方法时提供数据。
 *
 * @param <N> 图中节点类型
 * @param <V> 边值类型
 * @see StandardResource
 * @see ResourceManager
 */
class StandardResourceManager<N, V> extends StandardInnerResource<N, V> implements ResourceManager<N, V> {

    /**
     * 唯一构造方法。
     *
     * @param ordered 是否有向图的标识，true为有向图，false为无向图
     */
    StandardResourceManager(boolean ordered) {
        super(ordered);
    }

    /**
     * 返回图中包含的所有节点集合
     *
     * @return 设置的图包含的所有节点集合
     */
    @Override
    public Set<N> nodes() {
        // Returns the live key view, so later node additions or removals show through it.
        return this.nodeMap.keySet();
    }

    /**
     * 返回图中包含的所有边集合
     *
     * @return 设置的图包含的所有边集合
     */
    @Override
    public Set<Edge<N>> edges() {
        return this.edgeMap.keySet();
    }

    /**
     * 返回用户指定节点的邻接节点。
     * <p>在这里，说明两个节点邻接的标准将依赖于前驱，后继结果集里面的节点值，即只要满足{@code predecessors(a).contains(b)}
     * 或者{@code successors(a).contains(b)}任一集合包含对方节点值的，就可以认为a节点和b节点邻接。
     *
     * @param node 用于查询邻接节点
     * @return 用户指定节点的邻接节点集合
     */
    @Override
    public Set<N> adjacentNodes(N node) {
        // Union of predecessors and successors; collecting into a Set drops a neighbour that
        // appears in both.
        return Stream.of(predecessors(node), successors(node))
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }

    /**
     * 查询指定节点的前驱节点集合。
     *
     * @param node 返回其前驱节点对象的节点
     * @return 该节点的前驱节点集合
     */
    @Override
    public Set<N> predecessors(N node) {
        // Converting first also rebuilds the inner graph if needed; a node absent from the
        // resource makes this call throw.
        int mapNode = toInnerNode(node);
        int inDegree = asInnerGraph().getInDegree(mapNode);
        // Each index from 0 to inDegree-1 selects one incoming inner edge, whose source is mapped
        // back to a user node.
        return IntStream.range(0, inDegree).map(index -> asInnerGraph().getAdjacentInEdge(mapNode, index))
                .map(edge -> asInnerGraph().getSrc(edge))
                .mapToObj(this::toNode).collect(Collectors.toSet());
    }

    /**
     * 提供后继节点集合。
     *
     * @param node 返回其后继节点对象的节点
     * @return 该节点的后继节点集合
     */
    @Override

    public Set<N> successors(N node) {
        int mapNode = toInnerNode(node);
        int outDegree = asInnerGraph().getOutDegree(mapNode);
        return IntStream.range(0, outDegree).map(index -> asInnerGraph().getAdjacentOutEdge(mapNode, index))
                .map(edge -> asInnerGraph().getSnk(edge))
                .mapToObj(this::toNode).collect(Collectors.toSet());
    }

    /**
     * 提供指向给定指定自定义节点的所有边信息。
     *
     * @param node 指向目的为该节点的所有边
     * @return 指向目的为该节点的所有边信息
     */
    @Override
    public Set<Edge<N>> inEdges(N node) {
        int mapNode = toInnerNode(node);
        int inDegree = asInnerGraph().getInDegree(mapNode);
        // toEdge maps both inner copies of an undirected edge to the same stored Edge, and the Set
        // keeps it only once.
        return IntStream.range(0, inDegree).map(index -> asInnerGraph().getAdjacentInEdge(mapNode, index))
                .mapToObj(this::toEdge).collect(Collectors.toSet());
    }

    /**
     * 提供源为指定自定义节点的所有边信息。
     *
     * @param node 源为指定自定义节点的所有边信息
     * @return 源为指定自定义节点的所有边信息
     */
    @Override
    public Set<Edge<N>> outEdges(N node) {
        int mapNode = toInnerNode(node);
        int outDegree = asInnerGraph().getOutDegree(mapNode);
        // Same walk as successors, but it returns the edges themselves rather than their sink
        // nodes.
        return IntStream.range(0, outDegree).map(index -> asInnerGraph().getAdjacentOutEdge(mapNode, index))
                .mapToObj(this::toEdge).collect(Collectors.toSet());
    }

}
