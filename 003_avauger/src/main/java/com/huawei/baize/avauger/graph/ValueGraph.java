package com.huawei.baize.avauger.graph;

/**
 * 定义图中边的值类型实体。
 * <p>该图只能拥有一条边，在调用连接方法{@link MutableValueGraph#putEdgeValue(Edge, Object)}时，如果已经存在这条边的连接信息，那么该边的值将被这次操作值覆盖。
 *
 * @param <N> 图中节点的类型
 * @param <V> 图中边对象的值信息类型
 */
public interface ValueGraph<N, V> extends Graph<N> {

    /**
     * 获取UV边的值。
     * <p>值信息是UV边附带的有意义的辅助信息实体。
     *
     * @param nodeU 源点
     * @param nodeV 目的点
     * @return 边UV的值信息
     * @see ValueGraph
     */
    V getEdgeValue(N nodeU, N nodeV);

    /**
     * 获取边对象的值。
     * <p>值信息是UV边附带的有意义的辅助信息实体。
     *
     * @param edge 要获取的对象
     * @return 边对象的值信息
     * @see Edge
     */
    V getEdgeValue(Edge<N> edge);
}
