package com.huawei.baize.avauger.graph;

/**
 * 标准可变连接图类。
 * <p>
 * 该类实现了{@link MutableNetwork}接口。
 *
 * @param <N> 图中节点类型
 * @param <L> 图中连接对象类型
 * @see Network
 */
class StandardMutableNetwork<N, L> extends StandardNetwork<N, L> implements MutableNetwork<N, L> {

    StandardMutableNetwork(ResourceManager<N, Resource.EdgeValue> resourceManager, LinkResource<N, L> linkResource) {
        super(resourceManager, linkResource);
    }

    /**
     * 添加节点。
     * <p>
     * 节点重复时，不会重覆写。
     *
     * @param node 节点
     * @return node 不存在时, true;
     * node 存在时, false.
     */
    @Override
    public boolean addNode(N node) {
        return resourceManager.addNode(node);
    }

    /**
     * 添加连接对象。
     * <p>
     * 重复的连接对象会导致抛出{@link IllegalArgumentException}；不允许多重边时，重复的边同样会抛出该异常，
     * 当允许多重边时，重复的连接对象边被添加。
     *
     * @param nodeU 起始节点
     * @param nodeV 目标节点
     * @param link  连接对象
     * @return 连接对象构造的边在添加前是否没有边值, true代表此前没有边值，false代表覆盖了原有边值
     */
    @Override
    public boolean addLink(N nodeU, N nodeV, L link) {
        // The link resource is updated first. It throws on a duplicate link, or on a duplicate
        // edge when parallel links are off, before the resource manager is touched.
        Edge<N> edge = linkResource.addLink(nodeU, nodeV, link);
        return resourceManager.putEdgeValue(edge, Resource.EdgeValue.DEFAULT) == null;
    }

    /**
     * 移除节点。
     * <p>
     * 当node存在时, 删除成功, 还会同时删除与node有关的所有边。
     *
     * @param node 节点
     * @return node 存在时, true;
     * 当node不存在, false.
     */
    @Override
    public boolean removeNode(N node) {
        return resourceManager.removeNode(node);
    }

    /**
     * 移除连接对象。
     * <p>
     * 当连接对象存在且其对应的边存在时, 删除成功。
     *
     * @param link 连接对象
     * @return 删除成功, true;
     * 连接对象或边不存在, false.
     */
    @Override
    public boolean removeLink(L link) {
        // The link is dropped before the edge. If the edge is no longer in the manager, this
        // returns false although the link is already gone.
        Edge<N> edge = linkResource.removeLink(link);
        if (edge == null) {
            return false;
        }

        return resourceManager.removeEdge(edge) != null;
    }

}
