package com.huawei.baize.avauger.graph;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 标准连接资源类。
 * <p>
 * 该类实现了{@link LinkResource}接口，用于在底层资源{@link Resource}中维护连接信息。
 *
 * @param <N> 图中节点的类型
 * @param <L> Link中需要保存的信息的类型
 * @see LinkResource
 * @see Resource
 */
class StandardLinkResource<N, L> implements LinkResource<N, L> {
    /**
     * 连接对象到边的Map
     */
    private final Map<L, Edge<N>> linkToEdge;

    /**
     * 边到连接对象的Map
     */
    private final Map<Edge<N>, L> edgeToLink;

    /**
     * 边到编号Map，主要记录边的平行次数。
     */
    private final Map<String, Integer> edgeToParallelNumber;

    /**
     * 连接资源是否是有序的
     */
    private final boolean ordered;

    /**
     * 该连接资源是否允许平行连接。
     */
    private boolean allowParallel;

    /**
     * 唯一的构造方法，该构造方法会初始化连接资源所需要的对象。
     *
     * @param ordered 该连接资源是否维护有序的连接对象。
     */
    StandardLinkResource(boolean ordered) {
        this.ordered = ordered;
        this.linkToEdge = new HashMap<>();
        this.edgeToLink = new HashMap<>();
        this.edgeToParallelNumber = new HashMap<>();
        this.allowParallel = false;
    }

    /**
     * 将一条连接信息保存到连接资源中。
     * <p>
     * 连接信息和其绑定的端点信息可以转换为图的边对象，该边对象为节点间连接的规范化表示，基本连接对象与其边的双向信息将被保存，以方便在该资源中查询具体的连接信息和端点信息。
     *
     * @param nodeU 开发者传输的源端点
     * @param nodeV 开发者传输的目的端点
     * @param link  连接对象信息
     * @return 该连接对象绑定的端点信息
     */
    @Override
    public Edge<N> addLink(N nodeU, N nodeV, L link) {
        // A link object may be bound to only one edge. This check runs before any map is written,
        // so a rejected call changes nothing.
        if (linkToEdge.containsKey(link)) {
            throw new IllegalArgumentException("Link(" + link + ") has been added.");
        }

        Edge<N> edge = Edge.of(nodeU, nodeV, ordered);
        // An equal edge means these endpoints are already linked. Without parallel links this is
        // rejected; otherwise the new edge gets a parallel number before it is stored.
        if (edgeToLink.containsKey(edge)) {
            if (allowParallel) {
                parallelEdge(edge);
            } else {
                throw new IllegalArgumentException(
                        "Edge" + edge + " already exists, or call allowsParallelLinks(true) on the Builder");
            }
        }
        linkToEdge.put(link, edge);
        edgeToLink.put(edge, link);
        return edge;
    }

    /**
     * 在边信息中添加表示平行次数的编号。
     * <p>
     * 将编号信息直接添加至边对象中，并在后续进行编号信息的递增。
     *
     * @param edge 待更新平行信息的边对象
     */
    private void parallelEdge(Edge<N> edge) {
        // Counters are keyed by the edge's string form and start at 1 for the first parallel copy,
        // then 2, 3 and so on. removeLink never touches them, so numbers are not reused.
        String edgeKey = edge.toString();
        if (edgeToParallelNumber.containsKey(edgeKey)) {
            edgeToParallelNumber.put(edgeKey, edgeToParallelNumber.get(edgeKey) + 1);
        } else {
            edgeToParallelNumber.put(edge.toString(), 1);
        }
        edge.setParallelNumber(edgeToParallelNumber.get(edgeKey));
    }

    /**
     * 根据基本连接对象编号移除该条连接信息。
     *
     * @param link 基本连接对象
     * @return 该条连接信息对应的边对象，null代表没有指定的连接对象
     */
    @Override
    public Edge<N> removeLink(L link) {
        Edge<N> edge = linkToEdge.remove(link);
        if (edge == null) {
            return null;
        }
        edgeToLink.remove(edge);
        return edge;
    }

    /**
     * 根据端点信息获取对应的基本连接对象。
     *
     * @param edge 端点信息
     * @return 端点信息对应的基本连接对象信息
     */
    @Override
    public L getLink(Edge<N> edge) {
        return edgeToLink.get(edge);
    }

    /**
     * 根据连接对象信息获取对应的普通端点信息。
     *
     * @param link 连接对象信息
     * @return 连接对象对应的普通端点信息
     */
    @Override
    public Edge<N> getEdge(L link) {
        return linkToEdge.get(link);
    }

    /**
     * 返回当前连接资源中的所有连接对象。
     *
     * @return 当前连接资源中的所有连接对象
     */
    @Override
    public Set<L> links() {
        // This returns a live key-set view of the map, not a copy.
        return linkToEdge.keySet();
    }

    /**
     * 设置该连接资源是否允许平行连接，即多条连接信息对应相同的端点信息。
     *
     * @param allowParallel 该连接资源是否支持平行连接
     */
    @Override
    public void setAllowParallel(boolean allowParallel) {
        this.allowParallel = allowParallel;
    }

    @Override
    public boolean isAllowParallel() {
        return allowParallel;
    }
}
