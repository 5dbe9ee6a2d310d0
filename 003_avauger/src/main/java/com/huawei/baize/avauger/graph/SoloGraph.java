/*
 * Implements the integer graph for a fixed number of isolated nodes. Degree queries check the node
 * index and return 0, and every edge lookup throws because no edge exists.
 */
package com.huawei.baize.avauger.graph;

import java.util.Objects;

/**
 * 只有孤点、没有边的内部图。
 */
final class SoloGraph implements InnerGraph {
    private final int nodeCount;

    SoloGraph(int nodeCount) {
        this.nodeCount = nodeCount;
    }

    @Override
    public int getInDegree(int node) {
        // Throws IndexOutOfBoundsException unless 0 <= node < nodeCount, so a bad node is reported
        // instead of getting degree 0.
        Objects.checkIndex(node, nodeCount);
        return 0;
    }

    @Override
    public int getOutDegree(int node) {
        return getInDegree(node);
    }

    @Override
    public int getAdjacentInEdge(int node, int index) {
        throw new IndexOutOfBoundsException("node " + node + " has no edge");
    }

    @Override
    public int getAdjacentOutEdge(int node, int index) {
        return getAdjacentInEdge(node, index);
    }

    @Override
    public int getSrc(int edge) {
        throw new IndexOutOfBoundsException("no edge " + edge);
    }

    @Override
    public int getSnk(int edge) {
        return getSrc(edge);
    }
}
