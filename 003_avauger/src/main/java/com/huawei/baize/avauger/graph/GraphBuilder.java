/*
 * Builds graphs whose edges carry no value: each edge added through putEdge stores the single
 * value EdgeValue.DEFAULT in the inherited resource manager. Each setting and each addition
 * returns this, so calls chain. build passes the builder's own resource manager to StandardGraph
 * without copying it, so changes made later through the builder show in that graph.
 */
package com.huawei.baize.avauger.graph;

/**
 * 创建无值图的构建器。
 *
 * <pre>
 *   MutableGraph<String> graph = GraphBuilder.<String>directed().putEdge("a", "b").buildMutable();
 * </pre>
 *
 * @param <N> 节点类型
 * @see Graph
 */
public final class GraphBuilder<N> extends BaseGraphBuilder<N, Resource.EdgeValue> {
    private GraphBuilder(boolean ordered) {
        super(ordered);
    }

    public static <N> GraphBuilder<N> directed() {
        return new GraphBuilder<>(true);
    }

    public static <N> GraphBuilder<N> undirected() {
        return new GraphBuilder<>(false);
    }

    public GraphBuilder<N> allowsSelfLoops(boolean allowsSelfLoops) {
        setSelfLoop(allowsSelfLoops);
        return this;
    }

    public GraphBuilder<N> addNode(N node) {
        this.resourceManager.addNode(node);
        return this;
    }

    public GraphBuilder<N> putEdge(N nodeU, N nodeV) {
        this.resourceManager.putEdgeValue(nodeU, nodeV, Resource.EdgeValue.DEFAULT);
        return this;
    }

    public Graph<N> build() {
        return new StandardGraph<>(this.resourceManager);
    }

    public MutableGraph<N> buildMutable() {
        return new StandardMutableGraph<>(this.resourceManager);
    }
}
