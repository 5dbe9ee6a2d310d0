package com.huawei.baize.avauger.graph;

/**
 * 内部整数邻接图：节点和边都以从0开始的编号表示。
 */
interface InnerGraph {
    int getInDegree(int node);

    int getOutDegree(int node);

    /**
     * 指定节点的第index条入边。
     *
     * @param node  节点编号
     * @param index 入边序号，小于入度
     * @return 边编号
     */
    int getAdjacentInEdge(int node, int index);

    /**
     * 指定节点的第index条出边。
     *
     * @param node  节点编号
     * @param index 出边序号，小于出度
     * @return 边编号
     */
    int getAdjacentOutEdge(int node, int index);

    int getSrc(int edge);

    int getSnk(int edge);
}
