/*
 * Builds networks in which each link object is bound to an edge. The builder keeps a
 * StandardLinkResource beside the inherited resource manager. addLink first registers the link
 * there, then stores the returned edge with the DEFAULT value. Both resources go to the built
 * network, which therefore sees the links and the edges together.
 */
package com.huawei.baize.avauger.graph;

/**
 * 创建连接图的构建器。
 *
 * <pre>
 *   MutableNetwork<String, Integer> network = NetworkBuilder.<String, Integer>directed()
 *       .allowsParallelLinks(true)
 *       .buildMutable();
 * </pre>
 *
 * @param <N> 节点类型
 * @param <L> 连接对象类型
 * @see Network
 */
public final class NetworkBuilder<N, L> extends BaseGraphBuilder<N, Resource.EdgeValue> {
    private final LinkResource<N, L> linkResource;

    private NetworkBuilder(boolean ordered) {
        super(ordered);
        // Created with the same direction flag as the resource manager, so that both resources
        // treat edges as directed or as undirected alike.
        this.linkResource = new StandardLinkResource<>(ordered);
    }

    public static <N, L> NetworkBuilder<N, L> directed() {
        return new NetworkBuilder<>(true);
    }

    public static <N, L> NetworkBuilder<N, L> undirected() {
        return new NetworkBuilder<>(false);
    }

    public NetworkBuilder<N, L> allowsSelfLoops(boolean allowsSelfLoops) {
        setSelfLoop(allowsSelfLoops);
        return this;
    }

    /**
     * Changes only the link resource; the resource manager keeps no parallel setting of its own.
     */
    public NetworkBuilder<N, L> allowsParallelLinks(boolean allowsParallelLinks) {
        this.linkResource.setAllowParallel(allowsParallelLinks);
        return this;
    }

    public NetworkBuilder<N, L> addNode(N node) {
        this.resourceManager.addNode(node);
        return this;
    }

    public NetworkBuilder<N, L> addLink(N nodeU, N nodeV, L link) {
        // The edge is taken from the link resource rather than built from the endpoints here, so
        // the manager stores the same Edge object that the link is bound to.
        this.resourceManager.putEdgeValue(linkResource.addLink(nodeU, nodeV, link), Resource.EdgeValue.DEFAULT);
        return this;
    }

    public Network<N, L> build() {
        return new StandardNetwork<>(this.resourceManager, this.linkResource);
    }

    public MutableNetwork<N, L> buildMutable() {
        return new StandardMutableNetwork<>(this.resourceManager, this.linkResource);
    }
}
