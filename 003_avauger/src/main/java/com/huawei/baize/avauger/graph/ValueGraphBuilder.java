package com.huawei.baize.avauger.graph;

/**
 * 创建描述节点和边的图的构建器, 边值为任意类型。
 *
 * <pre>
 *   ValueGraph<Integer, String> graph = ValueGraphBuilder.<Integer, String>directed()
 *       .allowsSelfLoops(false)
 *       .addNode(1)
 *       .addNode(2)
 *       .putEdgeValue(1, 2, "edge value")
 *       .build();
 * </pre>
 *
 * @param <N> 节点类型
 * @param <V> 边值类型
 * @see ValueGraph
 */
public final class ValueGraphBuilder<N, V> extends BaseGraphBuilder<N, V> {

    private ValueGraphBuilder(boolean ordered) {
        super(ordered);
    }

    /**
     * 构造一个 有向图构造器。
     *
     * @param <N> 节点类型
     * @param <V> 边值类型
     * @return 有向图构造器
     */
    public static <N, V> ValueGraphBuilder<N, V> directed() {
        return new ValueGraphBuilder<>(true);
    }

    /**
     * 构造一个 无向图构造器。
     *
     * @param <N> 节点类型
     * @param <V> 边值类型
     * @return 无向图构造器
     */
    public static <N, V> ValueGraphBuilder<N, V> undirected() {
        return new ValueGraphBuilder<>(false);
    }

    /**
     * 配置是否允许自环。
     *
     * @param allowsSelfLoops 是否允许自环
     * @return 图构造器
     */
    public ValueGraphBuilder<N, V> allowsSelfLoops(boolean allowsSelfLoops) {
        // This applies only to edges added after this call; edges already added are not rechecked.
        this.resourceManager.setSelfLoop(allowsSelfLoops);
        return this;
    }

    /**
     * 添加节点。相同节点重复添加时, 不会出现覆盖。
     *
     * @param node 添加的节点
     * @return 图构造器
     */
    public ValueGraphBuilder<N, V> addNode(N node) {
        this.resourceManager.addNode(node);
        return this;
    }

    /**
     * 构造接口。若edge(a, b)重复add(接口重载关系), 会覆盖重复边。
     *
     * @param nodeU start node
     * @param nodeV end node
     * @param value edge value
     * @return 图构造器
     */
    public ValueGraphBuilder<N, V> putEdgeValue(N nodeU, N nodeV, V value) {
        this.resourceManager.putEdgeValue(nodeU, nodeV, value);
        return this;
    }

    /**
     * 构造接口。若edge(a, b)重复add(接口重载关系), 会覆盖重复边。
     *
     * @param edge  边对象
     * @param value 边值对象
     * @return 图构造器
     */
    public ValueGraphBuilder<N, V> putEdgeValue(Edge<N> edge, V value) {
        this.resourceManager.putEdgeValue(edge, value);
        return this;
    }

    /**
     * 根据该构造器构造带值图对象。
     *
     * @return 不可变的ValueGraph
     * @see ValueGraph
     */
    public ValueGraph<N, V> build() {
        // The builder's manager is passed on, not copied. Further calls on this builder change
        // graphs already built, including one returned by build().
        return new StandardValueGraph<>(this.resourceManager);
    }

    /**
     * 根据该构造器构造可变带值图对象。
     *
     * @return 可修改的ValueGraph
     * @see MutableValueGraph
     */
    public MutableValueGraph<N, V> buildMutable() {
        return new StandardMutableValueGraph<>(this.resourceManager);
    }

    /**
     * 根据指定的ValueGraph对象信息构造ValueGraph的构造器对象。
     *
     * @param valueGraph 指定的基准ValueGraph对象
     * @param <N>        节点类型
     * @param <V>        边值类型
     * @return 指定基础信息的Builder对象。
     */
    static <N, V> ValueGraphBuilder<N, V> from(ValueGraph<N, V> valueGraph) {
        ValueGraphBuilder<N, V> builder = new ValueGraphBuilder<>(valueGraph.isDirected());
        // This is set before edges are copied, because putEdgeValue rejects self-loops unless they
        // are allowed.
        builder.setSelfLoop(valueGraph.isSelfLoop());
        // Nodes are copied first so that isolated nodes are kept; edge endpoints would be added
        // anyway.
        valueGraph.nodes().forEach(builder::addNode);
        valueGraph.edges().forEach(edge -> {
            // The edge's value is copied as is, including null.
            V value = valueGraph.getEdgeValue(edge);
            builder.putEdgeValue(edge, value);
        });
        return builder;
    }
}
