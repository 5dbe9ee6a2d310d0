/*
 * Implements Graph by passing each query to the resource manager it is given and keeps no state of
 * its own, so the direction and self-loop flags also come from the manager. The field is
 * protected, so subclasses work on the same manager.
 */
package com.huawei.baize.avauger.graph;

import java.util.Set;

/**
 * 标准图实现类，查询都委托给资源管理对象。
 *
 * @param <N> 节点类型
 * @param <V> 边值类型
 * @see Graph
 */
class StandardGraph<N, V> implements Graph<N> {
    protected final ResourceManager<N, V> resourceManager;

    StandardGraph(ResourceManager<N, V> resourceManager) {
        this.resourceManager = resourceManager;
    }

    @Override
    public Set<N> nodes() {
        return resourceManager.nodes();
    }

    @Override
    public Set<Edge<N>> edges() {
        return resourceManager.edges();
    }

    @Override
    public boolean isDirected() {
        return resourceManager.isOrdered();
    }

    @Override
    public boolean isSelfLoop() {
        return resourceManager.isSelfLoop();
    }

    @Override
    public Set<N> adjacentNodes(N node) {
        return resourceManager.adjacentNodes(node);
    }

    @Override
    public Set<N> predecessors(N node) {
        return resourceManager.predecessors(node);
    }

    @Override
    public Set<N> successors(N node) {
        return resourceManager.successors(node);
    }
}
