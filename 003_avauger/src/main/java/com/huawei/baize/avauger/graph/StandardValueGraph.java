package com.huawei.baize.avauger.graph;

/**
 * 标准带值图实现类。
 *
 * @param <N> 节点类型
 * @param <V> 边值类型
 * @see ValueGraph
 */
class StandardValueGraph<N, V> extends StandardGraph<N, V> implements ValueGraph<N, V> {

    /**
     * Reads go straight to the manager, so changes made later through a builder or mutable graph
     * sharing it show up here.
     */
    StandardValueGraph(ResourceManager<N, V> resourceManager) {
        super(resourceManager);
    }

    /**
     * 获取边值。
     *
     * @param nodeU 起始节点
     * @param nodeV 目标节点
     * @return 若edge(a, b)存在 : 返回该边的边值
     * 若edge(a, b)不存在(或者边值为null) : 返回null
     */
    @Override
    public V getEdgeValue(N nodeU, N nodeV) {
        return resourceManager.getEdgeValue(nodeU, nodeV);
    }

    /**
     * 获取边值。
     *
     * @param edge 边对象
     * @return 若edge(a, b)存在 : 返回该边的边值
     * 若edge(a, b)不存在(或者边值为null) : 返回null
     */
    @Override
    public V getEdgeValue(Edge<N> edge) {
        return resourceManager.getEdgeValue(edge);
    }
}
