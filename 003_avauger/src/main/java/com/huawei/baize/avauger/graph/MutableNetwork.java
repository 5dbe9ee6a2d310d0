package com.huawei.baize.avauger.graph;

/**
 * 可变连接图。
 *
 * @param <N> 节点类型
 * @param <L> 连接对象类型
 * @see StandardMutableNetwork
 */
public interface MutableNetwork<N, L> extends Network<N, L> {
    boolean addNode(N node);

    boolean addLink(N nodeU, N nodeV, L link);

    boolean removeNode(N node);

    boolean removeLink(L link);
}
