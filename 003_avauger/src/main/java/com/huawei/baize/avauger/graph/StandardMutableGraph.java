package com.huawei.baize.avauger.graph;

/**
 * 标准可变无值图实现类。
 *
 * @param <N> 节点类型
 * @see Graph
 */
class StandardMutableGraph<N> extends StandardGraph<N, Resource.EdgeValue> implements MutableGraph<N> {
    /**
     * The manager is used as given, so this graph shares state with anything else that holds it.
     */
    StandardMutableGraph(ResourceManager<N, Resource.EdgeValue> resourceManager) {
        super(resourceManager);
    }

    /**
     * 添加节点。节点重复时，不会重复添加(节点重复: 当add(a节点)和add(a节点)都被调用, 不会重复添加, 因为a节点重复)。
     *
     * @param node 节点
     * @return 节点是否添加成功
     */
    @Override
    public boolean addNode(N node) {
        return resourceManager.addNode(node);
    }

    /**
     * 添加边。添加重复边时, 会覆盖重复的边(边重复: 当put(a节点, b节点)和put(a节点, b节点)都被调用, 会覆盖, 因为edge(a, b)和edge(a, b)重复)。
     *
     * @param nodeU 起始节点
     * @param nodeV 目标节点
     * @return true  不覆盖边时
     * false 覆盖边时
     */
    @Override
    public boolean putEdge(N nodeU, N nodeV) {
        // Every edge is stored with EdgeValue.DEFAULT, and a null previous value is what marks the
        // edge as newly added. Endpoints missing from the graph are added along with it.
        return resourceManager.putEdgeValue(nodeU, nodeV, Resource.EdgeValue.DEFAULT) == null;
    }

    /**
     * 添加边。添加重复边时, 会覆盖重复的边(边重复: 当putEdge(a边)和putEdge(a边)都被调用, 会覆盖, 因为edge(a, b)和edge(a, b)重复)。
     *
     * @param edge 边对象
     * @return true  不覆盖边时
     * false 覆盖边时
     */
    @Override
    public boolean putEdge(Edge<N> edge) {
        return resourceManager.putEdgeValue(edge, Resource.EdgeValue.DEFAULT) == null;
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
     * @return true  edge(a, b)存在时
     * false edge(a, b)不存在时
     */
    @Override
    public boolean removeEdge(N nodeU, N nodeV) {
        // A non-null removed value is taken as proof that the edge existed.
        return resourceManager.removeEdge(nodeU, nodeV) != null;
    }

    /**
     * 移除边。当edge(a, b)存在时才能删除。
     *
     * @param edge 边对象
     * @return true  edge(a, b)存在时
     * false edge(a, b)不存在时
     */
    @Override
    public boolean removeEdge(Edge<N> edge) {
        return resourceManager.removeEdge(edge) != null;
    }
}
