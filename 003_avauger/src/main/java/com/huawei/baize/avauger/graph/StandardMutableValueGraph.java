package com.huawei.baize.avauger.graph;

/**
 * 标准可变带值图实现类。
 *
 * @param <N> 节点类型
 * @param <V> 边值类型
 * @see ValueGraph
 */
class StandardMutableValueGraph<N, V> extends StandardValueGraph<N, V> implements MutableValueGraph<N, V> {
    /**
     * The manager is shared, not copied. A graph from buildMutable and one from build on the same
     * builder see each other's changes.
     */
    StandardMutableValueGraph(ResourceManager<N, V> resourceManager) {
        super(resourceManager);
    }

    /**
     * 添加节点。
     * <p>
     * 节点重复时，不会重复添加(节点重复: 当add(a节点)和add(a节点)都被调用, 不会重复添加, 因为a节点重复)。
     *
     * @param node 节点
     * @return 节点是否添加成功
     */
    @Override
    public boolean addNode(N node) {
        return resourceManager.addNode(node);
    }

    /**
     * 设置edge(a, b)的边值为value。
     * <p>
     * 添加重复边时, 会覆盖重复的边(边重复: 当put(a节点, b节点)和put(a节点, b节点)都被调用, 会覆盖, 因为edge(a, b)和edge(a, b)重复)。
     *
     * @param nodeU 起始节点
     * @param nodeV 目标节点
     * @param value 边值
     * @return 不覆盖边时 : null
     * 覆盖边时 : edge(a, b)的旧边值
     */
    @Override
    public V putEdgeValue(N nodeU, N nodeV, V value) {
        // This returns the previous value, so null means either a new edge or an existing edge
        // whose value was null.
        return resourceManager.putEdgeValue(nodeU, nodeV, value);
    }

    /**
     * 设置edge(a, b)的边值为value。
     * <p>
     * 添加重复边时, 会覆盖重复的边(边重复: 当put(a边)和put(a边)都被调用, 会覆盖, 因为edge(a, b)和edge(a, b)重复)。
     *
     * @param edge  边对象
     * @param value 边值
     * @return 不覆盖边时 : null
     * 覆盖边时 : edge(a, b)的旧边值
     */
    @Override
    public V putEdgeValue(Edge<N> edge, V value) {
        return resourceManager.putEdgeValue(edge, value);
    }

    /**
     * 移除节点。同时删除与该节点有关的所有边。
     *
     * @param node 节点
     * @return node 为图中存在的节点时 true
     * node 为图中不存在的节点时 false
     */
    @Override
    public boolean removeNode(N node) {
        return resourceManager.removeNode(node);
    }

    /**
     * 移除边。当edge(a, b)存在时才能删除。
     *
     * @param nodeU 起始节点
     * @param nodeV 目标节点
     * @return 不为空时(非null) : 边值
     * 为空时(为null) : edge(a, b)不存在, 或者edge(a, b)的边值为null
     */
    @Override
    public V removeEdge(N nodeU, N nodeV) {
        // A null result cannot tell a missing edge from an edge stored with a null value.
        return resourceManager.removeEdge(nodeU, nodeV);
    }

    /**
     * 移除边。当edge(a, b)存在时才能删除。
     *
     * @param edge 边对象
     * @return 不为空时(非null) : 边值
     * 为空时(为null) : edge(a, b)不存在, 或者edge(a, b)的边值为null
     */
    @Override
    public V removeEdge(Edge<N> edge) {
        return resourceManager.removeEdge(edge);
    }
}
