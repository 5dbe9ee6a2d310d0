/*
 * Represents an edge as two endpoints, a direction flag and a parallel number, with equality and
 * hashing that agree: for undirected edges the order of the endpoints is ignored. Edges made
 * through of start with parallel number 0, and only code in this package can change it through
 * setParallelNumber. toString puts undirected endpoints in string order, so equal edges print the
 * same text.
 */
package com.huawei.baize.avauger.graph;

import java.util.Objects;

/**
 * 图中的边，由两个端点组成。
 * <p>
 * 有向边区分起始节点和目的节点；无向边不区分，{@code Edge.of(a, b, false)}与{@code Edge.of(b, a, false)}相等。
 * 平行边以平行编号区分，编号不同的边不相等。
 *
 * @param <N> 节点类型
 */
public final class Edge<N> {
    private final N nodeU;

    private final N nodeV;

    private final boolean ordered;

    /**
     * 平行编号，0为首条边，之后的平行边依次递增。
     */
    private int parallelNumber;

    /**
     * Private so that edges are made only through of.
     */
    private Edge(N nodeU, N nodeV, boolean ordered) {
        this.nodeU = nodeU;
        this.nodeV = nodeV;
        this.ordered = ordered;
    }

    /**
     * 创建边对象。
     *
     * @param nodeU   起始节点
     * @param nodeV   目的节点
     * @param ordered 是否有向
     * @param <N>     节点类型
     * @return 边对象
     */
    public static <N> Edge<N> of(N nodeU, N nodeV, boolean ordered) {
        return new Edge<>(nodeU, nodeV, ordered);
    }

    public N getNodeU() {
        return nodeU;
    }

    public N getNodeV() {
        return nodeV;
    }

    public boolean isOrdered() {
        return ordered;
    }

    /**
     * Changing the number of an edge already held in a hash set or map changes its hash, so it
     * should be set before the edge is stored.
     */
    void setParallelNumber(int parallelNumber) {
        this.parallelNumber = parallelNumber;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Edge)) {
            return false;
        }
        Edge<?> other = (Edge<?>) obj;
        if (ordered != other.ordered || parallelNumber != other.parallelNumber) {
            return false;
        }
        boolean same = Objects.equals(nodeU, other.nodeU) && Objects.equals(nodeV, other.nodeV);
        // For undirected edges a swapped match also counts: [a, b] equals [b, a] when their
        // parallel numbers agree.
        return same || !ordered && Objects.equals(nodeU, other.nodeV) && Objects.equals(nodeV, other.nodeU);
    }

    @Override
    public int hashCode() {
        // Adding the two endpoint hashes does not depend on order, so undirected edges that are
        // equal by the swapped rule also hash alike; directed edges use Objects.hash, where order
        // matters.
        int nodes = ordered ? Objects.hash(nodeU, nodeV) : Objects.hashCode(nodeU) + Objects.hashCode(nodeV);
        return Objects.hash(nodes, ordered, parallelNumber);
    }

    /**
     * 有向边为{@code <u -> v>}；无向边为{@code [u, v]}，端点按字符串排序，使相等的无向边字符串相同。
     *
     * @return 边的字符串表示
     */
    @Override
    public String toString() {
        if (ordered) {
            return "<" + nodeU + " -> " + nodeV + ">";
        }
        String nameU = String.valueOf(nodeU);
        String nameV = String.valueOf(nodeV);
        // Example: the undirected edge from "b" to "a" prints [a, b], the same as the edge from
        // "a" to "b".
        return nameU.compareTo(nameV) <= 0 ? "[" + nameU + ", " + nameV + "]" : "[" + nameV + ", " + nameU + "]";
    }
}
