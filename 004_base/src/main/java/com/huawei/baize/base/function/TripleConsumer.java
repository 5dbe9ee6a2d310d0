package com.huawei.baize.base.function;

/**
 * 接收三个参数的消费者
 *
 * @param <A> 第一个参数类型
 * @param <B> 第二个参数类型
 * @param <C> 第三个参数类型
 */
@FunctionalInterface
public interface TripleConsumer<A, B, C> {
    /**
     * 处理三个参数
     *
     * @param a 第一个参数
     * @param b 第二个参数
     * @param c 第三个参数
     */
    void accept(A a, B b, C c);
}
