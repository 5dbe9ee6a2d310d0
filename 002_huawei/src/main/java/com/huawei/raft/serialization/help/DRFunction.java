package com.huawei.raft.serialization.help;

/**
 * 启用该接口，有三点需要提前决策<p>
 * 一：序列化对应read方法的入参，所以自行制造顺序问题，按照put的顺序get<p>
 * 二：该接口可代替read与write方法，所以写一个方法，同时以序列化方式编写<p>
 * 三：重写接口入参，可以返回运行时异常<p>
 *
 * @param <T> 入参类型
 * @param <R> 返回类型
 */
@FunctionalInterface
public interface DRFunction<T, R> {
    /**
     * 执行方法
     *
     * @param value 入参
     * @return      返回结果
     */
    R apply(T value) throws Exception;
}
