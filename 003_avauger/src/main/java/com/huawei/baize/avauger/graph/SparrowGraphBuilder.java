/*
 * Turns parallel arrays of edge sources and sinks into a compressed adjacency graph. build finds
 * the node count, then index groups edge numbers by source for out-edges and by sink for in-edges.
 * The nested SparrowGraph answers degree and adjacent-edge queries from these offset tables and
 * reads the endpoints straight from src and snk.
 */
package com.huawei.baize.avauger.graph;

import java.util.Arrays;
import java.util.Objects;

/**
 * 由边的源点数组和目的点数组构建压缩邻接（CSR）内部图。
 * <p>
 * 第i条边为{@code src[i] -> snk[i]}，节点数为最大节点编号加一。
 */
final class SparrowGraphBuilder {
    private final int[] src;

    private final int[] snk;

    SparrowGraphBuilder(int[] src, int[] snk) {
        if (src.length != snk.length) {
            throw new IllegalArgumentException("src and snk differ in length");
        }
        this.src = src;
        this.snk = snk;
    }

    InnerGraph build() {
        int nodeCount = 0;
        for (int i = 0; i < src.length; i++) {
            // Example: src {0, 2} and snk {1, 0} give nodeCount 3; empty arrays give 0 nodes.
            nodeCount = Math.max(nodeCount, Math.max(src[i], snk[i]) + 1);
        }
        return new SparrowGraph(src, snk, index(src, nodeCount), index(snk, nodeCount));
    }

    /**
     * 按端点分组边编号：返回{offsets, edges}，节点n的边为edges[offsets[n]]到edges[offsets[n + 1] - 1]。
     */
    private static int[][] index(int[] ends, int nodeCount) {
        int[] offsets = new int[nodeCount + 1];
        for (int end : ends) {
            // Counts are stored one slot ahead, so the prefix sum below turns offsets[n] into the
            // start of node n.
            offsets[end + 1]++;
        }
        for (int i = 0; i < nodeCount; i++) {
            // Example: ends {0, 2, 0} with 3 nodes give counts {0, 2, 0, 1}, then offsets {0, 2,
            // 2, 3}.
            offsets[i + 1] += offsets[i];
        }
        // next holds the fill position of each node and starts at that node's offset.
        int[] next = Arrays.copyOf(offsets, nodeCount);
        int[] edges = new int[ends.length];
        for (int edge = 0; edge < ends.length; edge++) {
            // Edges keep ascending order within a node, so the example above yields edges {0, 2,
            // 1}.
            edges[next[ends[edge]]++] = edge;
        }
        return new int[][] {offsets, edges};
    }

    private static final class SparrowGraph implements InnerGraph {
        private final int[] src;

        private final int[] snk;

        private final int[][] outIndex;

        private final int[][] inIndex;

        SparrowGraph(int[] src, int[] snk, int[][] outIndex, int[][] inIndex) {
            this.src = src;
            this.snk = snk;
            this.outIndex = outIndex;
            this.inIndex = inIndex;
        }

        @Override
        public int getInDegree(int node) {
            // The degree is the gap between two neighbouring offsets.
            return inIndex[0][node + 1] - inIndex[0][node];
        }

        @Override
        public int getOutDegree(int node) {
            return outIndex[0][node + 1] - outIndex[0][node];
        }

        @Override
        public int getAdjacentInEdge(int node, int index) {
            // checkIndex throws unless index is below the degree; the index is then added to the
            // node's start offset.
            return inIndex[1][inIndex[0][node] + Objects.checkIndex(index, getInDegree(node))];
        }

        @Override
        public int getAdjacentOutEdge(int node, int index) {
            return outIndex[1][outIndex[0][node] + Objects.checkIndex(index, getOutDegree(node))];
        }

        @Override
        public int getSrc(int edge) {
            return src[edge];
        }

        @Override
        public int getSnk(int edge) {
            return snk[edge];
        }
    }
}
