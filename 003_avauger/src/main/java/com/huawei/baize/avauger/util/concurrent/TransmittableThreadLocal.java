package com.huawei.baize.avauger.util.concurrent;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * 可传递到线程池线程的 ThreadLocal，配合 {@link TtlRunnable} 使用:
 * 任务创建时 capture 当前线程的值，执行前 replay 到执行线程，执行后 restore 执行线程原来的值
 *
 * @param <T> 值类型
 */
public class TransmittableThreadLocal<T> extends InheritableThreadLocal<T> {
    /**
     * 使用中的实例，弱引用，实例不再使用后自动移除
     */
    private static final Set<TransmittableThreadLocal<?>> INSTANCES =
        Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    /**
     * 创建并登记实例
     */
    public TransmittableThreadLocal() {
        INSTANCES.add(this);
    }

    /**
     * 捕获当前线程中所有实例的值
     *
     * @return 实例到值的映射
     */
    public static Map<TransmittableThreadLocal<?>, Object> capture() {
        Map<TransmittableThreadLocal<?>, Object> values = new HashMap<>();
        synchronized (INSTANCES) {
            for (TransmittableThreadLocal<?> ttl : INSTANCES) {
                values.put(ttl, ttl.get());
            }
        }
        return values;
    }

    /**
     * 将捕获的值回放到当前线程
     *
     * @param captured capture 的结果
     * @return 回放前当前线程的值，用于 restore
     */
    public static Map<TransmittableThreadLocal<?>, Object> replay(Map<TransmittableThreadLocal<?>, Object> captured) {
        Map<TransmittableThreadLocal<?>, Object> backup = capture();
        captured.forEach(TransmittableThreadLocal::setValue);
        return backup;
    }

    /**
     * 恢复 replay 之前当前线程的值
     *
     * @param backup replay 的结果
     */
    public static void restore(Map<TransmittableThreadLocal<?>, Object> backup) {
        backup.forEach(TransmittableThreadLocal::setValue);
    }

    @SuppressWarnings("unchecked")
    private void setValue(Object value) {
        set((T) value);
    }
}
