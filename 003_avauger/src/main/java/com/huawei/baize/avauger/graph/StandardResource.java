package com.huawei.baize.avauger.graph;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 标准资源实现类。
 * <p>
 * 标准资源类实现了{@link Resource}接口，用于维护节点信息和边信息。
 * <p>
 * 节点信息以自定义节点类型到内部编号的映射形式存在。
 * <p>
 * 边信息以不重复的边插入集合的方式存在，当重复添加同一条边时，进行值覆盖，并用key{@link Edge}对象自定义的
 * {@code equals} 和 {@code hashCode}方法区分边是否重复。
 * <p>
 * 边的值信息作为更新该边的附加标签，以{@code Map<Edge<N>, V>}的形式存在。
 * <p>
 * 内部编号的映射信息通过{@code Map<N, Integer>}和{@code Map<Edge<N>, Integer>}形式维护。
 *
 * @param <N> 图中节点的标记类型
 * @param <V> 图的边值类型
 * @see Resource
 */
abstract class StandardResource<N, V> implements Resource<N, V> {
    /**
     * This is a placeholder id for new nodes and edges. organize replaces it with a real id on the
     * next rebuild, and notifyModified makes sure that rebuild happens before ids are read.
     */
    private static final Integer UNDEFINED = -1;

    /**
     * 节点集合，使用{@link Map}类型形式以排除重复的元素，其中key为节点类型，value为节点的内部编号。
     */
    final Map<N, Integer> nodeMap;

    /**
     * 边插入集合，使用{@link Map}类型形式以排除重复的元素，其中key为边类型，value为边的内部编号。
     */
    final Map<Edge<N>, Integer> edgeMap;

    /**
     * 边值集合，其中key为边类型，value为边值。
     */
    final Map<Edge<N>, V> edgeValue;

    /**
     * 资源是否是有序的。
     */
    final boolean ordered;

    /**
     * 资源是否允许自环
     */
    boolean selfLoop;

    /**
     * 唯一构造函数。
     * <p>
     * 构造时初始化节点、边和边值集合，并给{@code ordered}赋值。
     *
     * @param ordered 该对象是否维护的是有向图的基本信息，true为是有向图，false为是无向图
     */
    StandardResource(boolean ordered) {
        this.nodeMap = new HashMap<>();
        this.edgeMap = new HashMap<>();
        this.edgeValue = new HashMap<>();
        this.ordered = ordered;
    }

    /**
     * 会对节点是否唯一进行判断，在节点不唯一的情况下将不会进行添加。
     *
     * @param node 要添加的节点名字
     * @return 节点是否添加成功
     */
    @Override
    public boolean addNode(N node) {
        // A duplicate returns early without flagging a change, so no rebuild is triggered.
        if (nodeMap.containsKey(node)) {
            return false;
        }
        nodeMap.put(node, UNDEFINED);
        notifyModified();
        return true;
    }

    /**
     * 以传入的边值，在nodeU-nodeV的边的集合中添加边。
     * <p>
     * 在添加边之前，若nodeU/V不存在于节点集合中，也将被添加到节点集合中。
     *
     * @param nodeU 添加的边起始节点
     * @param nodeV 添加的边目的节点
     * @param value 添加的边值
     * @return 返回该值更新之前关联的值
     */
    @Override
    public V putEdgeValue(N nodeU, N nodeV, V value) {
        Edge<N> edge = Edge.of(nodeU, nodeV, this.ordered);
        return putEdgeValue(edge, value);
    }

    /**
     * 以传入的边值，在边的集合中添加边。
     * <p>
     * 在添加边之前，若边的端点不存在于节点集合中，也将被添加到节点集合中。
     *
     * @param edge  添加的边信息对象
     * @param value 添加的边值
     * @return 返回该值更新之前关联的值
     */
    @Override
    public V putEdgeValue(Edge<N> edge, V value) {
        // Both checks come before any mutation, so a rejected edge adds neither its endpoints nor
        // itself.
        checkOrder(edge);
        checkSelfLoop(edge);
        addNode(edge.getNodeU());
        addNode(edge.getNodeV());
        // Putting an existing edge again also resets its id to the placeholder; the next rebuild
        // renumbers all edges anyway.
        edgeMap.put(edge, UNDEFINED);
        notifyModified();
        return edgeValue.put(edge, value);
    }

    /**
     * 检查是是否允许自环，若不允许而且添加边是自环边，抛异常
     *
     * @param edge 边值edge
     * @throws IllegalArgumentException if self-loop not allow but input edge is self-loop edge
     */
    private void checkSelfLoop(Edge<N> edge) {
        // selfLoop defaults to false, so self-loops are rejected until setSelfLoop(true) is
        // called. Only later insertions are checked; edges already stored are left alone.
        if (!selfLoop && Objects.equals(edge.getNodeU(), edge.getNodeV())) {
            throw new IllegalArgumentException("self-loop on node " + edge.getNodeU() + " is not allowed. ");
        }
    }

    /**
     * 获取该边关联的值信息。
     * <p>
     * 该方法不存在边映射集合中的边时将不会提示异常，而是返回null。
     *
     * @param nodeU 获取边关联值信息的起始节点
     * @param nodeV 获取边关联值信息的目的节点
     * @return 边关联的值
     */
    @Override
    public V getEdgeValue(N nodeU, N nodeV) {
        Edge<N> edge = Edge.of(nodeU, nodeV, this.ordered);
        return getEdgeValue(edge);
    }

    /**
     * 获取该边关联的值信息。
     * <p>
     * 该方法不存在边映射集合中的边时将不会提示异常，而是返回null。
     *
     * @param edge 获取边关联值信息的边
     * @return 边关联的值
     */
    @Override
    public V getEdgeValue(Edge<N> edge) {
        return edgeValue.get(edge);
    }

    /**
     * 删除当前图中指定的节点对象。
     * <p>
     * 删除指定节点对象将导致删除与给定节点对象相邻的所有边。
     * <p>
     * <p>该方法的行为如下。在开始移除之前，调用{@code requireNonNull}方法对指定节点值非空进行判断，
     * 如果为{@code null}，抛出一个{@code NullPointerException}异常。调用{@linkplain Map#keySet()}
     * 方法下的{@code removeIf}方法移除以指定节点值为key的节点对象。
     * 在节点移除成功之后，调用{@code findRelativeEdges}方法获取关于要删除的{@code node}的所有关联边的信息，
     * 并循环遍历每一个关联边信息，调用删除指定边信息的方法。该方法在节点不存在的时候，不会执行移除动作，并返回false。</p>
     *
     * @param node 要删除的指定节点值
     * @return 删除成功返回true，反之则是false
     */
    @Override
    public boolean removeNode(N node) {
        Objects.requireNonNull(node, "node is null");

        // The node is removed first. Its edges are found afterwards from edgeMap, which still
        // holds them.
        if (nodeMap.keySet().removeIf(key -> key.equals(node))) {
            // The edges are collected into a separate set so that removeEdge can change edgeMap
            // without disturbing the iteration.
            Set<Edge<N>> relativeEdges = this.findRelativeEdges(node);
            relativeEdges.forEach(this::removeEdge);
            notifyModified();
            return true;
        }
        return false;
    }

    /**
     * 移除当前图中指定节点值构成边的边对象。
     * <p>
     * 该方法执行结束之后，移除的边有关的边值信息和端点信息都将被清空。
     * <p>
     * <p>该方法的执行过程如下。在开始移除之前，调用{@code requireNonNull}方法对指定节点值非空进行判断，
     * 如果为{@code null}，抛出一个{@code NullPointerException}异常。之后按照当前资源的有序性将节点值
     * 封装为边对象，调用{@code removeEdge}移除该边信息并返回。</p>
     *
     * @param nodeU 指定移除边的起始节点
     * @param nodeV 指定移除边的目的节点
     * @return 返回移除边对象之前的边值信息
     */
    @Override
    public V removeEdge(N nodeU, N nodeV) {
        Objects.requireNonNull(nodeU, "node U is null");
        Objects.requireNonNull(nodeV, "node V is null");

        Edge<N> edge = Edge.of(nodeU, nodeV, this.ordered);
        return this.removeEdge(edge);
    }

    /**
     * 当前图中删除具有指定端点的边对象。
     * <p>
     * 移除边对象之后，与该边对象有关的边值和关联对象信息都将被清空。
     * <p>
     * 如果不存在这样的边，则该方法不会抛出和执行删除动作。该方法的行为如下。
     * 首先检查边对象的顺序，调用{@code edgeMap.containsKey}方法检查数据结构中是否有指定的
     * 边对象，如果包含则开始删除动作，这里同样会使用{@code edgeMap.keySet()}方法下的
     * {@code removeIf}方法，该方法与{@linkplain Map#containsKey(Object)}方法相同，
     * 都依赖边对象下的{@code equals}方法。
     *
     * @param edge 指定移除的边对象
     * @return 移除边对象之前存在的边值信息
     */
    @Override
    public V removeEdge(Edge<N> edge) {
        // A mismatched orientation throws even for removal, not just for insertion.
        checkOrder(edge);

        if (edgeMap.containsKey(edge)) {
            edgeMap.keySet().removeIf(key -> key.equals(edge));
            // The value is read before the entry is removed. A null result means either that no
            // such edge exists or that its stored value was null.
            V oldValue = edgeValue.get(edge);
            edgeValue.keySet().removeIf(key -> key.equals(edge));
            notifyModified();
            return oldValue;
        }
        return null;
    }

    private void checkOrder(Edge<N> edge) {
        if (edge.isOrdered() != this.ordered) {
            throw new IllegalArgumentException("edge order is not matched");
        }
    }

    /**
     * 在当前图资源中，找出与指定节点有关的边对象。
     * <p>
     * 用于指定节点移除时同步移除关联边。
     * <p>
     * <p>该方法遍历边集合，筛选出起始节点或目的节点等于指定节点的边对象，并收集为{@code Set<Edge<N>>}。
     *
     * @param node 指定要关联查找的节点
     * @return 返回与指定节点相关的所有边信息集合
     */
    private Set<Edge<N>> findRelativeEdges(N node) {
        // This returns a fresh set, not a view, because the caller removes these edges from
        // edgeMap.
        return edgeMap.keySet().stream()
                .filter(edge -> edge.getNodeU().equals(node) || edge.getNodeV().equals(node))
                .collect(Collectors.toSet());
    }

    /**
     * 判断当前图是否为有向拓扑图。
     *
     * @return 当前图是否为有向拓扑图，true为是，false为否
     */
    @Override
    public boolean isOrdered() {
        return this.ordered;
    }

    /**
     * 设置当前图是否允许自环。
     *
     * @param allowSelfLoop 当前图是否允许自环，true标识允许自环，false标识不允许自环
     */
    @Override
    public void setSelfLoop(boolean allowSelfLoop) {
        this.selfLoop = allowSelfLoop;
    }

    /**
     * 返回当前图是否允许自环存在。
     *
     * @return 当前图是否允许自环存在
     */
    @Override
    public boolean isSelfLoop() {
        return this.selfLoop;
    }

    /**
     * 提供{@link StandardInnerResource}对象通知资源被修改的方法。
     */
    abstract void notifyModified();
}
