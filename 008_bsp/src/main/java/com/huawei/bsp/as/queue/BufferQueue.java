/*
 * Defines a buffering queue contract: offer and poll in immediate and timed forms, a size query,
 * and bulk draining into a collection.
 */
package com.huawei.bsp.as.queue;

import java.util.Collection;

/**
 * 缓冲队列
 *
 * @param <E> 元素类型
 */
public interface BufferQueue<E> {
    boolean offer(E elem);

    boolean offer(E elem, long timeout) throws InterruptedException;

    E poll();

    E poll(long timeout) throws InterruptedException;

    int size();

    int drainTo(Collection<? super E> collection);

    int drainTo(Collection<? super E> collection, int maxElements);
}
