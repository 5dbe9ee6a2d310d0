/*
 * Builds a ThreadFactory that lets a wrapped factory create each thread, by default
 * Executors.defaultThreadFactory, and then overrides its name, priority, uncaught-exception
 * handler and daemon flag for whichever options were set. The setters record options and return
 * the builder for chaining. build copies those options into its own locals, so each factory keeps
 * the settings it was built with and has its own naming counter.
 */
package com.huawei.baize.avauger.util.concurrent;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 线程构造
 *
 */
public final class ThreadFactoryBuilder {
    private String thNameFormat;
    /**
     * Boxed types so that null means "not set" and the wrapped factory's own value is kept.
     */
    private Boolean isThDaemon;
    private Integer thPriority;
    private Thread.UncaughtExceptionHandler uncaughtExceptionHandler;
    private ThreadFactory wrappedThreadFactory;

    /**
     * 设置线程名格式
     * @param nameFormat nameFormat
     * @return ThreadFactoryBuilder
     */
    public ThreadFactoryBuilder namingFormat(String nameFormat) {
        thNameFormat = Objects.requireNonNull(nameFormat, "thread name format must not be null");
        return this;
    }

    /**
     * 设置线程未捕获异常处理器
     * @param handler handler
     * @return ThreadFactoryBuilder
     */
    public ThreadFactoryBuilder uncaughtExceptHandler(Thread.UncaughtExceptionHandler handler) {
        uncaughtExceptionHandler =
            Objects.requireNonNull(handler, "Uncaught exception handler must not be null!");
        return this;
    }

    /**
     * 设置线程优先级，超出范围时抛出异常
     * @param priority priority
     * @return ThreadFactoryBuilder
     */
    public ThreadFactoryBuilder priority(int priority) {
        // Out-of-range values such as 0 or 11 fail here, when the option is set, instead of when a
        // thread is created.
        if (priority < Thread.MIN_PRIORITY || priority > Thread.MAX_PRIORITY) {
            throw new IllegalArgumentException(
                "priority {" + priority + "} out of [" + Thread.MIN_PRIORITY + "," + Thread.MAX_PRIORITY + "] range!");
        }
        thPriority = priority;
        return this;
    }

    /**
     * 设置是否为守护线程
     * @param daemon daemon
     * @return ThreadFactoryBuilder
     */
    public ThreadFactoryBuilder daemon(boolean daemon) {
        this.isThDaemon = daemon;
        return this;
    }

    /**
     * 设置被包装的线程工厂
     * @param customThreadFactory customThreadFactory
     * @return ThreadFactoryBuilder
     */
    public ThreadFactoryBuilder wrappedFactory(ThreadFactory customThreadFactory) {
        this.wrappedThreadFactory = Objects.requireNonNull(customThreadFactory, "wrappedThreadFactory must not be null!");
        return this;
    }

    /**
     * Java 实现 线程 工厂
     * 线程名格式化 ，线程 异常 处理，线程 保护 线程 ，线程 保护 线程 优先级 ，线程 计数器，线程 包裹 线程 工厂定制
     * @return 线程工厂，构造器
     */
    public ThreadFactory build() {
        // The lambda captures these locals, so changing the builder after build has no effect on
        // factories already returned.
        String nameFormat = this.thNameFormat;
        Integer priority = this.thPriority;
        Boolean daemon = this.isThDaemon;
        Thread.UncaughtExceptionHandler uncaughtExceptHandler = this.uncaughtExceptionHandler;
        ThreadFactory wrappedFactory = Objects.nonNull(this.wrappedThreadFactory)
            ? this.wrappedThreadFactory
            : Executors.defaultThreadFactory();
        // The counter is only created when a name format is set, and it is only read inside the
        // map step, which runs only in that case.
        AtomicLong threadCounter = Objects.nonNull(this.thNameFormat)
            ? new AtomicLong(0)
            : null;
        return runnable -> {
            Thread thread = wrappedFactory.newThread(runnable);
            // With format "worker-%d" the counter gives worker-0, worker-1 and so on, and
            // Locale.ROOT keeps the digits the same in every locale.
            Optional.ofNullable(nameFormat)
                .map(formatValue -> String.format(Locale.ROOT, formatValue, threadCounter.getAndIncrement()))
                .ifPresent(thread::setName);
            // These options are applied after the wrapped factory has made the thread, so they
            // replace whatever it set.
            Optional.ofNullable(priority).ifPresent(thread::setPriority);
            Optional.ofNullable(uncaughtExceptHandler).ifPresent(thread::setUncaughtExceptionHandler);
            Optional.ofNullable(daemon).ifPresent(thread::setDaemon);
            return thread;
        };
    }
}
