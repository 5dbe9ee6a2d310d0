/*
 * Keeps a compact integer graph beside the node and edge maps of StandardResource and rebuilds it
 * lazily. Each change calls notifyModified, which sets a dirty flag. The next asInnerGraph call
 * then renumbers nodes and edges in organize and builds a directed or undirected InnerGraph from
 * those numbers. The mirror maps invert that numbering, and each converter calls asInnerGraph
 * first so it reads current numbers.
 */
package com.huawei.baize.avauger.graph;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 标准内部资源实现类。
 * <p>
 * 标准内部资源类实现了内部图资源类，以底部存储为主要的图资源，提供与外部开发者交互的接口。
 *
 * @param <N> 图中节点类型
 * @param <V> 边值
 * @see StandardResource
 * @see InnerResource
 */
class StandardInnerResource<N, V> extends StandardResource<N, V> implements InnerResource<N> {
    /**
     * Each undirected edge becomes two directed inner edges, so undirected edge numbers are scaled
     * by this factor.
     */
    private static final int DOUBLE = 2;

    /**
     * 内部节点类型对象Map
     */
    private final Map<Integer, N> mirrorNodeMap;

    /**
     * 内部边对象Map
     */
    private final Map<Integer, Edge<N>> mirrorEdgeMap;

    /**
     * 内部图，并发时volatile确保写操作happens-before读操作
     */
    private volatile InnerGraph innerGraph;

    /**
     * 资源是否有修改的标识，初始化置为false，当{@linkplain InnerGraph}创建或者重新创建之后，该标识置为false.
     * <p>
     * 只有当该标识为true时，才会进行{@link InnerGraph}的更新，从而减少因为频繁更新图对象带来的效率问题。
     */
    private volatile boolean modified;

    /**
     * 获取{@link InnerGraph}对象时的重入锁，防止多次创建图对象。
     */
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * 唯一构造方法，该方法主要初始化资源需要的对象。
     *
     * @param ordered 资源是否是有向图，true为有向图，false为无向图，该值会影响图对象的产生，也会影响边对象操作。
     */
    StandardInnerResource(boolean ordered) {
        super(ordered);
        this.modified = false;
        this.mirrorNodeMap = new HashMap<>();
        this.mirrorEdgeMap = new HashMap<>();
    }

    /**
     * 通知资源对象被修改，后续需要更新图对象。
     */
    @Override
    void notifyModified() {
        // The unlocked check skips taking the lock when the flag is already set, which is the
        // usual case during a run of edits.
        if (!modified) {
            lock.lock();
            try {
                if (!modified) {
                    modified = true;
                }
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * 从内部图对象中获取指定内部节点对应的自定义节点类型对象。
     *
     * @param mapNode 内部的节点编号
     * @return 指定内部节点对应的自定义节点类型对象
     */
    @Override
    public N toNode(int mapNode) {
        // Forces a rebuild if the resource changed, so mirrorNodeMap matches the current numbering
        // before it is read.
        Objects.requireNonNull(asInnerGraph());
        return mirrorNodeMap.get(mapNode);
    }

    /**
     * 从资源对象（或资源对象匹配的图对象中）获取自定义节点类型对应的内部节点编号。
     *
     * @param node 自定义节点类型对象
     * @return 指定节点对象的内部编号
     */
    @Override
    public int toInnerNode(N node) {
        Objects.requireNonNull(asInnerGraph());
        // The node must be present: a missing node yields null from nodeMap, and unboxing that to
        // int throws NullPointerException.
        return nodeMap.get(node);
    }

    /**
     * 从内部图对象中获取指定内部边对应的自定义节点边缘对象。
     *
     * @param mapEdge 内部的边编号
     * @return 指定内部边编号对应的自定义边类型对象
     */
    @Override
    public Edge<N> toEdge(int mapEdge) {
        Objects.requireNonNull(asInnerGraph());
        // Undirected inner edges 2i and 2i+1 both map back to stored edge i; for example, inner
        // edge 7 gives 7 / 2 = 3.
        int mirrorId = ordered ? mapEdge : mapEdge / DOUBLE;
        return mirrorEdgeMap.get(mirrorId);
    }

    /**
     * 从资源对象（或资源对象匹配的图对象中）获取自定义边类型对应的内部边编号。
     *
     * @param edge 自定义边类型对象
     * @return 指定边类型对象的内部编号
     */
    @Override
    public int toInnerEdge(Edge<N> edge) {
        Objects.requireNonNull(asInnerGraph());
        // For undirected graphs this returns 2i, the copy running from nodeU to nodeV, and never
        // the reverse copy 2i+1.
        return ordered ? edgeMap.get(edge) : DOUBLE * edgeMap.get(edge);
    }

    /**
     * 将底层数据转换为内部图对象。
     * <p>
     * 该方法会判断图对象和资源是否匹配或者图对象是否存在，只有当两者之一不匹配时，才进行图对象的更新;更新图对象时，当前方法的调用线程必须得到当前对象的独占锁。
     *
     * @return 内部图对象
     */
    @Override
    public InnerGraph asInnerGraph() {
        // Double-checked: the second test under the lock stops a waiting thread from rebuilding a
        // graph another thread has just built.
        if (innerGraph == null || modified) {
            lock.lock();
            try {
                if (innerGraph == null || modified) {
                    this.innerGraph = this.ordered ? directedGraph() : undirectedGraph();
                    this.modified = false;
                }
            } finally {
                lock.unlock();
            }
        }
        return innerGraph;
    }

    /**
     * 创建无向图。
     *
     * @return 返回构建的无向图对象
     */
    private InnerGraph undirectedGraph() {
        organize();
        // With no edges every node is isolated, and organize has numbered them 0 to size-1, so a
        // SoloGraph of that size is enough.
        if (edgeMap.size() == 0) {
            return new SoloGraph(nodeMap.size());
        }

        int[] srcArray = new int[edgeMap.size() * DOUBLE];
        int[] snkArray = new int[edgeMap.size() * DOUBLE];
        for (Map.Entry<Edge<N>, Integer> entry : edgeMap.entrySet()) {
            int index = entry.getValue();
            int src = nodeMap.get(entry.getKey().getNodeU());
            int snk = nodeMap.get(entry.getKey().getNodeV());

            // Slot 2i holds nodeU to nodeV and slot 2i+1 the reverse; for edge 3 joining inner
            // nodes 5 and 8, slot 6 is 5 to 8 and slot 7 is 8 to 5.
            srcArray[DOUBLE * index] = src;
            snkArray[DOUBLE * index] = snk;
            srcArray[DOUBLE * index + 1] = snk;
            snkArray[DOUBLE * index + 1] = src;
        }
        return new SparrowGraphBuilder(srcArray, snkArray).build();
    }

    /**
     * 创建有向图。
     *
     * @return 返回构建的有向图对象
     */
    private InnerGraph directedGraph() {
        organize();
        if (edgeMap.size() == 0) {
            return new SoloGraph(nodeMap.size());
        }

        int[] srcArray = new int[edgeMap.size()];
        int[] snkArray = new int[edgeMap.size()];
        for (Map.Entry<Edge<N>, Integer> entry : edgeMap.entrySet()) {
            int src = nodeMap.get(entry.getKey().getNodeU());
            int snk = nodeMap.get(entry.getKey().getNodeV());

            // Edge numbers from organize run 0 to size-1 without gaps, so they index the arrays
            // directly.
            srcArray[entry.getValue()] = src;
            snkArray[entry.getValue()] = snk;
        }
        return new SparrowGraphBuilder(srcArray, snkArray).build();
    }

    /**
     * 整理节点与内部节点编号映射表，为边映射表分配编号信息。
     * <p>
     * 在实现逻辑上，在分配编号时，将没有边信息的节点按照零开始分配，关联边信息的节点按照末尾开始倒序递减的方式分配编号，实现快捷的提取孤点信息。
     * <p>
     * 首先遍历边映射表，将边映射表中的边对象的编号分别进行正序分配，之后遍历节点映射表，按照顺序判断当前节点是否是被边对象引用的节点，如果是为这些节点分配倒序编号；
     * 如果不是，按照正序编号为当前节点分配孤点编号；
     */
    private void organize() {
        // Rewrites every value in nodeMap and edgeMap in place, replacing the -1 placeholder
        // stored by addNode and putEdgeValue before the builders read those maps.
        Set<N> pairNodes = new HashSet<>();

        this.mirrorEdgeMap.clear();
        int count = 0;
        for (Map.Entry<Edge<N>, Integer> entry : edgeMap.entrySet()) {
            pairNodes.add(entry.getKey().getNodeU());
            pairNodes.add(entry.getKey().getNodeV());
            entry.setValue(count);
            this.mirrorEdgeMap.put(count, entry.getKey());
            count++;
        }

        this.mirrorNodeMap.clear();
        int soloNodeCount = 0;
        // Isolated nodes count up from 0 and nodes touching an edge count down from size-1, so
        // isolated nodes take the low range; for example, with nodes A, B, C, D and one edge B-C,
        // A and D get 0 and 1 while B and C get 3 and 2.
        int pairNodeCount = nodeMap.size() - 1;
        for (Map.Entry<N, Integer> entry : nodeMap.entrySet()) {
            if (pairNodes.contains(entry.getKey())) {
                entry.setValue(pairNodeCount);
                this.mirrorNodeMap.put(pairNodeCount, entry.getKey());
                pairNodeCount--;
            } else {
                entry.setValue(soloNodeCount);
                this.mirrorNodeMap.put(soloNodeCount, entry.getKey());
                soloNodeCount++;
            }
        }

    }
}
