/*
 * Gives each builder subclass one StandardResourceManager created with the direction flag, which
 * subclasses fill and then hand to the graph they build.
 */
package com.huawei.baize.avauger.graph;

/**
 * 图构造器基类，持有构造中的图资源。
 *
 * @param <N> 节点类型
 * @param <V> 边值类型
 */
abstract class BaseGraphBuilder<N, V> {
    protected final ResourceManager<N, V> resourceManager;

    BaseGraphBuilder(boolean ordered) {
        this.resourceManager = new StandardResourceManager<>(ordered);
    }

    void setSelfLoop(boolean allowSelfLoop) {
        this.resourceManager.setSelfLoop(allowSelfLoop);
    }
}
