package com.huawei.baize.avauger.graph;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * 标准连接图类。
 * <p>
 * 该类实现了{@link Network}接口。
 *
 * @param <N> 图中节点类型
 * @param <L> 图中连接对象类型
 * @see Network
 */
class StandardNetwork<N, L> extends StandardGraph<N, Resource.EdgeValue> implements Network<N, L> {
    /**
     * Links and edges are tied together only through this object; the resource manager knows
     * nothing of links.
     */
    protected final LinkResource<N, L> linkResource;

    StandardNetwork(ResourceManager<N, Resource.EdgeValue> resourceManager, LinkResource<N, L> linkResource) {
        super(resourceManager);
        this.linkResource = linkResource;
    }

    /**
     * 返回当前连接图中的所有连接对象。
     *
     * @return 当前连接图中的所有连接对象
     * @see Network
     */
    @Override
    public Set<L> links() {
        // This returns the link resource's live view rather than a copy.
        return linkResource.links();
    }

    /**
     * 返回当前连接图中以指定节点信息为目的端点的所有连接对象。
     *
     * @param node 目的端节点
     * @return 当前连接图中以指定节点信息为目的端点的所有连接对象
     * @see Network
     */
    @Override
    public Set<L> inLinks(N node) {
        // Each call builds a new set. inEdges rebuilds the inner graph first if the resource
        // changed, and an unknown node throws NullPointerException.
        return resourceManager.inEdges(node).stream().map(linkResource::getLink).collect(Collectors.toSet());
    }

    /**
     * 返回当前连接图中以指定节点信息为源端点的所有连接对象。
     *
     * @param node 源端节点
     * @return 当前连接图中以指定节点信息为源端点的所有连接对象
     * @see Network
     */
    @Override
    public Set<L> outLinks(N node) {
        return resourceManager.outEdges(node).stream().map(linkResource::getLink).collect(Collectors.toSet());
    }

    /**
     * 根据指定连接对象信息获取其相对应的端点信息(Edge)。
     *
     * @param link 连接对象信息
     * @return 指定连接对象信息对应的端点信息
     */
    @Override
    public Edge<N> relativeEdge(L link) {
        return linkResource.getEdge(link);
    }

    /**
     * 判断该连接图是否允许平行的连接对象。
     *
     * @return 该连接图是否允许平行连接对象
     */
    @Override
    public boolean isAllowParallel() {
        return linkResource.isAllowParallel();
    }
}
