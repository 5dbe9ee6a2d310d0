package com.huawei.baize.avauger.util.concurrent;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.TimeUnit;

/**
 * Thread Safety Rate Limiter<br/>
 * 线程安全的令牌桶限流器<br/>
 * 相关概念： <br/>
 *
 * <pre>
 * 1.Micro second Mill second 和 second 之间的 转换
 * 2.ToKen Pool 直接 固定速率刷新 和 速率 自动调整 刷新 两种 令牌池
 * 3.令牌池 注入 限流等待 反转 逻辑
 *      3.1 令牌的 消费方是将来的某一时刻 无需等待 直接执行时间 正向 ，等待执行时间  反向
 *      3.2 线程等待释放 需要处理  线程中断 IE 问题
 * 4.对外暴露 重试、超时、 限流时间 重置、 关闭、 可用令牌数 获取, 不同种维度的限流， 会引发 一些漏洞
 *      4.1 超时 只是对 ‘等待超时’ 合理，无法对 过载 超时，需要外层方法自己处理超时和 取消
 *      4.2 限流 只对 ‘执行速率’ 限制， 无法对 业务方法的 并发度 或 等待并发度 进行限流
 *      4.3 业务方法 设计 ：
 *           1.外部异步调用，内部同步阻塞执行
 *           2.异常主要是ie中断 和 执行异常
 *           3.一些场景 需要 超时重试， 如连接获取，
 * 5.基于 TokenPool 的 实现一些 其他维度的限流
 *      5.1 基于任务计数 任务计数 维度 限流
 * </pre>
 *
 */
public abstract class RateLimiter {

    /**
     * The clock measures microseconds from the moment this limiter is built, so every time value
     * in the pool is relative to construction.
     */
    private final Clock clock = Clock.sleepClock();

    /**
     * 创建 平滑突发 限流器，桶内 最多 保留 1 秒的 令牌
     *
     * @param tokensPerSecond 每秒生产 令牌个数
     * @return RateLimiter
     */
    public static RateLimiter create(double tokensPerSecond) {
        // Burst capacity is one second of tokens. For example, 5 tokens per second lets at most 5
        // stored tokens be taken without waiting.
        RateLimiter rateLimiter = new SmoothBurst(1.0);
        // A new pool has a maximum of 0, so this first rate set makes the bucket start empty.
        rateLimiter.setRate(tokensPerSecond);
        return rateLimiter;
    }

    /**
     * 创建 带预热期 的 限流器
     *
     * @param tokensPerSecond 每秒生产 令牌个数
     * @param warmupPeriod    预热时长
     * @return RateLimiter
     */
    public static RateLimiter create(double tokensPerSecond, Duration warmupPeriod) {
        return create(tokensPerSecond, warmupPeriod.toNanos(), TimeUnit.NANOSECONDS);
    }

    /**
     * 创建 带预热期 的 限流器
     *
     * @param tokensPerSecond 每秒生产 令牌个数
     * @param warmupPeriod    预热时长，不可为负
     * @param unit            预热时长 单位
     * @return RateLimiter
     */
    public static RateLimiter create(double tokensPerSecond, long warmupPeriod, TimeUnit unit) {
        if (warmupPeriod < 0L) {
            throw new IllegalArgumentException("warmupPeriod must not be negative:" + warmupPeriod);
        }
        // Precision below one microsecond is dropped. TimeUnit conversion saturates at
        // Long.MAX_VALUE instead of overflowing.
        long warmupPeriodMicros = unit.toMicros(warmupPeriod);
        RateLimiter rateLimiter = new SmoothWarmingUp(warmupPeriodMicros);
        // The pool maximum is still 0 here, so the warming-up pool starts full, which is its
        // slowest, cold state.
        rateLimiter.setRate(tokensPerSecond);
        return rateLimiter;
    }

    /**
     * 创建时 注入 的 令牌池
     *
     * @return TokenPool
     */
    abstract TokenPool getTokenPool();

    /**
     * 重置速率
     *
     * @param tokensPerSecond 每秒令牌个数
     */
    abstract void doSetRate(double tokensPerSecond);

    /**
     * 申请至少 设定时间 后，至 设定时间 内 桶满 的时间 <br/>
     * : 处理 设置 + 初始化 ：最大令牌容量，
     * 当前令牌容量，
     * 令牌生成间隔长度，
     * 上次同步时间，
     * 可用令牌个数同步
     * ，初始化 全部当前总令牌数
     * : 处理 计算 ：当前总令牌数，已做多少任务  (正 x轴)
     * : 处理 计算：当前时间 ，下一次同步当前总令牌数 (负 Y轴)
     *           步骤2，当前时间      [0, x1]      <br/>
     *           步骤3， 消耗令牌     [x1, x2]     <br/>
     *           步骤4，空闲时间      [x2, x3]     <br/>
     *           步骤5，令牌同步时间   [x3, x3]     <br/>
     *           -----------------------------------------               <br/>
     *           --------------------[------1------](------2-----)------
     *           ----|------3-------[---4-----][---5---][----6----]-----
     *           ---[---1--][---2--][---3--][---4--][---5--][--6---]----
     *           ---0-----1-----2-----3-----4-----5-----6-----7-----8----
     *           -----------------------------------------               <br/>
     *           1. x 轴前移(下方)，初始为原点 ，也是下方的 Y 轴，TO轴    <br/>
     *           2. y 轴上移(下方)，初始化为 当前时间+间隔时间，        <br/>
     *           3. 求2点连线 与 当前时间 点 的 交点Y <br/>
     *           提前做任务 个数 : 下一个 固定刻度 上 与 令牌桶 个数值 的差
     *           令牌 的释放 当做一个 传送带 ，排队取用
     *           返回 从申请到 释放 的等待时间
     *
     */
    public double acquire() {
        return acquire(1);
    }

    /**
     * 申请至少 设定令牌数 后，至 设定令牌数 桶满 的时间 <br/>
     * : 处理 设置 + 初始化 ：最大令牌容量，
     * 当前令牌容量，
     * 令牌生成间隔长度，
     * 上次同步时间，
     * 可用令牌个数同步
     * ，初始化 全部当前总令牌数
     * : 处理 计算 ：当前总令牌数，已做多少任务  (正 x轴)
     * : 处理 计算：当前时间 ，下一次同步当前总令牌数 (负 Y轴)
     *           步骤2，当前时间      [0, x1]      <br/>
     *           步骤3， 消耗令牌     [x1, x2]     <br/>
     *           步骤4，空闲时间      [x2, x3]     <br/>
     *           步骤5，令牌同步时间   [x3, x3]     <br/>
     *           -----------------------------------------               <br/>
     *           --------------------[------1------](------2-----)------
     *           ----|------3-------[---4-----][---5---][----6----]-----
     *           ---[---1--][---2--][---3--][---4--][---5--][--6---]----
     *           ---0-----1-----2-----3-----4-----5-----6-----7-----8----
     *           -----------------------------------------               <br/>
     *           1. x 轴前移(下方)，初始为原点 ，也是下方的 Y 轴，TO轴    <br/>
     *           2. y 轴上移(下方)，初始化为 当前时间+间隔时间，        <br/>
     *           3. 求2点连线 与 当前时间 点 的 交点Y <br/>
     *           提前做任务 个数 : 下一个 固定刻度 上 与 令牌桶 个数值 的差
     *           令牌 的释放 当做一个 传送带 ，排队取用
     *           返回 从申请到 释放 的等待时间
     *
     * @param tokens 实时令牌 或许不足 限制令牌
     */
    public double acquire(int tokens) {
        // Zero is rejected as well as negative counts.
        if (tokens <= 0) {
            throw new IllegalArgumentException("Requested tokens must not be negative:" + tokens);
        }
        // The reservation is made under the lock. The sleep below happens outside it, so other
        // callers can reserve while this one waits.
        long waitMicro = reverse(tokens);
        // Interrupts do not cut the sleep short; the interrupt flag is set again once it ends.
        clock.waitForMicro(waitMicro);
        // Returns the seconds slept. For example, 250000 microseconds gives 0.25.
        return clock.microsToSecond(waitMicro);
    }

    /**
     * 尝试获取 1 个令牌
     *
     * @see #tryAcquire(int, long, TimeUnit)
     */
    public boolean tryAcquire(Duration timeout) {
        return tryAcquire(1, timeout.toNanos(), TimeUnit.NANOSECONDS);
    }

    /**
     * 尝试获取 1 个令牌
     *
     * @see #tryAcquire(int, long, TimeUnit)
     */
    public boolean tryAcquire(long timeout, TimeUnit unit) {
        return tryAcquire(1, timeout, unit);
    }

    /**
     * 不等待 尝试获取 指定个数 令牌
     *
     * @see #tryAcquire(int, long, TimeUnit)
     */
    public boolean tryAcquire(int tokens) {
        // A zero timeout only succeeds when no earlier reservation reaches past now.
        return tryAcquire(tokens, 0, TimeUnit.MICROSECONDS);
    }

    /**
     * 尝试获取 1 个令牌
     *
     * @see #tryAcquire(int, long, TimeUnit)
     */
    public boolean tryAcquire() {
        return tryAcquire(1, 0, TimeUnit.MICROSECONDS);
    }

    /**
     * 尝试 获取， 能及时获得 规定令牌， 才执行
     * 否则 ，拒绝执行
     *
     * @param tokens  申请 令牌数
     * @param timeout 获取超时时间
     * @see #tryAcquire(int, long, TimeUnit)
     */
    public boolean tryAcquire(int tokens, Duration timeout) {
        return tryAcquire(tokens, timeout.toNanos(), TimeUnit.NANOSECONDS);
    }

    /**
     * 尝试 获取， 能及时获得 规定令牌， 才执行
     * 否则 ，拒绝执行
     *
     * @param tokens  申请 令牌数
     * @param timeout 获取超时时间
     * @param unit    {@link #tryAcquire(int, long, TimeUnit)}
     */
    public boolean tryAcquire(int tokens, long timeout, TimeUnit unit) {
        if (tokens <= 0) {
            throw new IllegalArgumentException("Requested tokens must not be negative:" + tokens);
        }
        long waitMicro = tryReverse(tokens, timeout, unit);
        // 超时 ，不执行
        if (waitMicro == -1) {
            // Nothing was reserved, so a refused try leaves the pool unchanged.
            return false;
        }
        // 在超时时间内 可获取， 等待 令牌可用
        clock.waitForMicro(waitMicro);
        return true;
    }


    /**
     * 申请 令牌池 反转， 使得 令牌实时 可用
     * 1、 同步 令牌池
     * 2、 反转 申请
     * 3、 计算等待时间   可用-实时
     *
     * @param tokens 申请 令牌数
     * @return long
     */
    synchronized long reverse(int tokens) {
        long nowMicros = clock.nowMicro();
        // The pool returns the end of the previous reservation, not this one. This request waits
        // only for earlier callers and pushes its own cost onto the next caller. For example, on
        // an idle limiter acquire(10) returns at once, and the next caller waits for the part of
        // those tokens that was not stored.
        long momentAvailable = getTokenPool().reverse(tokens, nowMicros);
        // Clamped so the wait is never negative.
        return Math.max(momentAvailable - nowMicros, 0);
    }

    /**
     * 如果 在超时时间 之内 获取成功 ，就返回获取
     * 否则 就不会
     * :    1. 实时  获取当前 未用有效令牌，
     * :    2. 等待生成 后 可用令牌
     * : 两者 等待时长
     *
     * @param tokens  申请 令牌数
     * @param timeout 生成 倒计时
     * @param unit    {@link #tryAcquire(int, long, TimeUnit)}
     * @return : 如果 在超时时间之内 可用令牌 可以满足的话则 返回 >=0  否则 返回-1
     * : 非    常量代表 在这个超时时间之内 可以生成的 等待 令牌时间
     */
    synchronized long tryReverse(int tokens, long timeout, TimeUnit unit) {
        long nowMicros = clock.nowMicro();
        // A negative timeout counts as zero.
        long timeoutMicro = Math.max(unit.toMicros(timeout), 0);
        // 超时时间内 无法等到 可用令牌， 不申请
        if (getTokenPool().getSyncMicro() - timeoutMicro > nowMicros) {
            return -1;
        }
        long momentAvailable = getTokenPool().reverse(tokens, nowMicros);
        return Math.max(momentAvailable - nowMicros, 0);
    }

    /**
     * 每秒创建速率 <br/>
     * <= 0 或 NaN 会抛出异常
     *
     * @param tokensPerSecond 每秒生产 令牌个数
     */
    public void setRate(double tokensPerSecond) {
        // NaN needs its own test because NaN <= 0 is false.
        if (tokensPerSecond <= 0 || Double.isNaN(tokensPerSecond)) {
            throw new IllegalArgumentException("tokensPerSecond must not be negative:" + tokensPerSecond);
        }
        rate = tokensPerSecond;
        // Tokens accrued up to now are added at the old interval before the new rate replaces it,
        // so a rate change never reprices time already passed.
        getTokenPool().sync(clock.nowMicro());
        doSetRate(tokensPerSecond);
    }

    /**
     * 当前 每秒生产 令牌个数
     *
     * @return 速率
     */
    public double getRate() {
        return rate;
    }


    private double rate;



    /**
     * Time source plus a waiting strategy; subclasses decide how to wait.
     */
    abstract static class Clock {
        /**
         * Kept as a double so dividing by it gives fractional seconds and intervals.
         */
        static final double MICROS_PER_SECOND = TimeUnit.SECONDS.toMicros(1);
        private final Instant startInstant = Instant.now();

        long nowMicro() {
            // The conversion drops any sub-microsecond remainder.
            return TimeUnit.MICROSECONDS.convert(
                    Duration.between(startInstant, Instant.now()).toNanos(),
                    TimeUnit.NANOSECONDS);
        }

        double microsToSecond(long micro) {
            return micro / MICROS_PER_SECOND;
        }

        /**
         * Sleeps the full time even if interrupted. Each interrupt resumes the sleep for the time
         * left to a fixed deadline, and the flag is restored in finally so the caller still sees
         * the interrupt.
         */
        static void sleepUninterruptibly(long sleepFor, TimeUnit unit) {
            boolean isInterrupted = false;
            try {
                long remainingNanos = unit.toNanos(sleepFor);
                long end = System.nanoTime() + remainingNanos;
                while (true) {
                    try {
                        // TimeUnit.sleep() treats negative timeouts just like zero.
                        TimeUnit.NANOSECONDS.sleep(remainingNanos);
                        return;
                    } catch (InterruptedException e) {
                        isInterrupted = true;
                        remainingNanos = end - System.nanoTime();
                    }
                }
            } finally {
                if (isInterrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        abstract void waitForMicro(long micro);

        public static Clock sleepClock() {
            return new Clock() {
                @Override
                void waitForMicro(long micro) {
                    sleepUninterruptibly(micro, TimeUnit.MICROSECONDS);
                }
            };
        }
    }

    /**
     * 令牌池 <br/>
     * 充当 提供 正反流限流器的 功能 介质 <br/>
     * 功能：  <br/>
     * 1. 同步当前时间 时刻代表的速率时间<br/>
     * 2. 反转当前 申请 令牌 <br/>
     */
    private abstract static class TokenPool {
        /**
         * 最大 令牌 个数
         */
        private volatile double maxTokens;
        /**
         * 下次更新 令牌 间隔微秒数
         */
        private volatile double intervalMicro;
        /**
         * 当前有效 可用 令牌 个数
         */
        private volatile double storedTokens;
        /**
         * 上次同步 时间
         */
        private volatile long syncMicro;

        /**
         * 更新当前令牌池 状态 <br/>
         *
         * @param newMaxTokens     新生成的 最大 令牌 个数
         * @param newStoredTokens  新生成 令牌 数
         * @param newIntervalMicro 新生成的 下次更新 令牌 间隔微秒数
         */
        synchronized void update(double newMaxTokens, double newStoredTokens, double newIntervalMicro) {
            // The sync time is not touched here. Callers sync first, so accrued tokens are counted
            // at the old interval.
            maxTokens = newMaxTokens;
            storedTokens = newStoredTokens;
            intervalMicro = newIntervalMicro;
        }

        /**
         * 同步 到 当前 微秒 点， 的 令牌 个数
         *
         * @param nowMicros 当前微秒 时间
         */
        synchronized void sync(long nowMicros) {
            // Time only moves forward. While reservations reach past now, the sync time is ahead
            // and no tokens are added.
            if (nowMicros > syncMicro) {
                // For example, a 200000 µs interval and 500000 µs elapsed add 2.5 tokens. On the
                // first call the interval is still 0, so this gives infinity, which the next line
                // caps at the maximum of 0.
                double newTokens = (nowMicros - syncMicro) / intervalMicro;
                // Stored tokens never exceed the maximum.
                storedTokens = Math.min(maxTokens, storedTokens + newTokens);
                syncMicro = nowMicros;
            }
        }

        /**
         * 更新 令牌池 子类的 令牌池 的 累积 时间，并 返回 申请令牌的实时反转 微秒时间 <br/>
         *
         * @param requiredTokens 申请 令牌数
         * @param nowMicros      申请时刻 微秒时间
         * @return 申请令牌 的实时反转 微秒时间
         */
        synchronized long reverse(int requiredTokens, long nowMicros) {
            sync(nowMicros);
            // Stored tokens are used first; the rest is borrowed from the future.
            double tokensFromStored = Math.min(requiredTokens, storedTokens);
            long waitMicrosFromStored = calWaitTimeForStored(storedTokens, tokensFromStored);
            double tokensFromFuture = requiredTokens - tokensFromStored;
            // For example, with 2 stored, 5 required and a 200000 µs interval, the 3 future tokens
            // cost 600000 µs.
            long waitMicrosFromFuture = (long) (tokensFromFuture * intervalMicro);

            storedTokens -= tokensFromStored;
            long oldMicro = syncMicro;
            // The sync time moves forward by the whole cost. add saturates, so a huge request
            // cannot wrap to a past time.
            syncMicro = add(syncMicro, add(waitMicrosFromStored, waitMicrosFromFuture));

            // Returns the old sync time, so the caller is released when earlier reservations end.
            return oldMicro;
        }


        /**
         * 大数相加，溢出时 取 long 的边界值
         *
         * @param num1 加数
         * @param num2 加数
         * @return 相加结果
         */
        static long add(long num1, long num2) {
            try {
                return Math.addExact(num1, num2);
            } catch (ArithmeticException arithmeticException) {
                // Overflow needs both operands of the same sign, so the sign of num1 gives the
                // direction.
                return num1 > 0 ? Long.MAX_VALUE : Long.MIN_VALUE;
            }
        }

        /*---------------------------------------------------------------*/
        /*----------------------子类 必须实现-----------------------------*/
        /*---------------------------------------------------------------*/

        /**
         * 计算 当前等待时间去 获取 令牌数
         * :服从的分布不一样
         * : 正态平均分布 x,y 的 正负 值不一样
         * : x + (x+ y)*y*0.5
         * : 对称均匀分布 x 负值，y=x  0
         * : x+(x) * x * 0.5
         * @param requiredTokens  申请令牌数
         * @param storedTokens    当前可用令牌数
         * @return 正常情况下， 需要等待的时间
         */
        abstract long calWaitTimeForStored(double storedTokens, double requiredTokens);

        /*---------------------------------------------------------------*/
        /*----------------------------暴露-------------------------------*/
        /*---------------------------------------------------------------*/

        long getSyncMicro() {
            return syncMicro;
        }

        double getMaxTokens() {
            return maxTokens;
        }

        double getIntervalMicro() {
            return intervalMicro;
        }

        double getStoredTokens() {
            return storedTokens;
        }
    }

    /**
     * 平滑 突发 限流器，可以满足  {@link #maxBurstSeconds} 秒内的 令牌
     * 充满 令牌
     *
     */
    static final class SmoothBurst extends RateLimiter {

        /**
         * 维持 多少 秒的 令牌 在桶里
         */
        private final double maxBurstSeconds;

        private final TokenPool tokenPool;

        SmoothBurst(double maxBurstSeconds) {
            this.maxBurstSeconds = maxBurstSeconds;
            this.tokenPool = new TokenPool() {
                // Stored tokens cost no wait here, so a full bucket is handed out at once.
                @Override
                long calWaitTimeForStored(double storedTokens, double requiredTokens) {
                    // 已存储的 令牌 无需等待
                    return 0;
                }
            };
        }

        @Override
        public void doSetRate(double tokensPerSecond) {
            double oldMaxTokens = tokenPool.getMaxTokens();
            // For example, 1.0 second at 5 per second gives a maximum of 5 tokens.
            double newMaxTokens = maxBurstSeconds * tokensPerSecond;
            // Stored tokens keep their share of capacity; for example, 3 of 5 becomes 6 of 10 when
            // the rate doubles. With a previous maximum of 0 the bucket starts empty.
            double newStoredTokens = oldMaxTokens == 0 ? 0.0 : tokenPool.getStoredTokens() * newMaxTokens / oldMaxTokens;
            // An infinite previous maximum fills the new bucket.
            if (tokenPool.getMaxTokens() == Double.POSITIVE_INFINITY) {
                newStoredTokens = newMaxTokens;
            }
            // For example, 5 per second gives 200000 µs per token.
            tokenPool.update(newMaxTokens, newStoredTokens,
                    Clock.MICROS_PER_SECOND / tokensPerSecond);
        }

        @Override
        TokenPool getTokenPool() {
            return tokenPool;
        }
    }


    /**
     * 突发时的 两段式 计算方案
     *
     */
    static final class SmoothWarmingUp extends RateLimiter {
        private final TokenPool tokenPool;
        private final WarmUpMath warmUpMath;

        SmoothWarmingUp(long warmupPeriodMicros) {
            this.warmUpMath = new WarmUpMath(warmupPeriodMicros);
            this.tokenPool = new TokenPool() {
                @Override
                long calWaitTimeForStored(double storedTokens, double requiredTokens) {
                    return warmUpMath.calWaitTime(storedTokens, requiredTokens);
                }
            };
        }

        @Override
        synchronized void doSetRate(double tokensPerSecond) {
            warmUpMath.setRate(tokensPerSecond);
            double oldMaxTokens = tokenPool.getMaxTokens();
            double newMaxTokens = warmUpMath.getTotalTokens();
            // With a previous maximum of 0 the bucket starts full, that is cold. Otherwise stored
            // tokens are scaled in proportion.
            double newStoredTokens = oldMaxTokens == 0 ? newMaxTokens : tokenPool.getStoredTokens() * newMaxTokens / oldMaxTokens;
            // An infinite previous maximum resets the bucket to empty.
            if (tokenPool.getMaxTokens() == Double.POSITIVE_INFINITY) {
                newStoredTokens = 0.0;
            }
            // The refill uses the average interval, while taking stored tokens is charged by
            // calWaitTime.
            tokenPool.update(newMaxTokens, newStoredTokens,
                    warmUpMath.getAverageInterval());
        }


        @Override
        TokenPool getTokenPool() {
            return tokenPool;
        }

        private static class WarmUpMath {

            private static final double DOUBLE = 2.0;

            private static final double COLD_FACTOR = 3.0;
            private final long warmUpPeriodMicros;

            /**
             * 预热令牌 个数  对应的 等待时间长度
             */
            private double warmUpInterval;
            /**
             * 饥饿状态 令牌 个数 对应的 等待时间长度
             */
            private double coldDownInterval;

            /**
             * 预热令牌个数量
             */
            private double warmUpTokens;
            /**
             * 饥饿状态 令牌 个数量
             */
            private double coldDownTokens;
            /**
             * 每个令牌 的 向内 缩进 长度
             */
            private double coldDownSlop;
            /**
             * 平均的 生成时间 间隔
             */
            private double averageInterval;

            WarmUpMath(long warmUpPeriodMicros) {
                this.warmUpPeriodMicros = warmUpPeriodMicros;
            }

            /**
             * Worked example for 10 per second and a 2000000 µs warm-up: warmUpInterval 100000,
             * coldDownInterval 300000, warmUpTokens 10, coldDownTokens 10, slope 20000, average
             * interval 100000, total 20 tokens.
             */
            void setRate(double tokensPerSecond) {
                warmUpInterval = Clock.MICROS_PER_SECOND / tokensPerSecond;
                coldDownInterval = warmUpInterval * COLD_FACTOR;
                warmUpTokens = (warmUpPeriodMicros / warmUpInterval) / DOUBLE;
                coldDownTokens = warmUpPeriodMicros * DOUBLE / (warmUpInterval + coldDownInterval);
                coldDownSlop = (coldDownInterval - warmUpInterval) / coldDownTokens;
                // With a zero warm-up both counts are 0, so the warm-up interval is used instead
                // of dividing by zero.
                averageInterval = (warmUpTokens + coldDownTokens) == 0
                        ? warmUpInterval : warmUpPeriodMicros / (warmUpTokens + coldDownTokens);
            }

            double getTotalTokens() {
                return warmUpTokens + coldDownTokens;
            }

            double getAverageInterval() {
                return averageInterval;
            }

            long calWaitTime(double storedTokens, double requiredTokens) {
                // Tokens above warmUpTokens are priced along the slope, rising to coldDownInterval
                // at a full bucket. The rest cost warmUpInterval each.
                double currentColdDownTokens = storedTokens - warmUpTokens;
                // 如果当前 可用令牌 不多于 预热令牌
                if (currentColdDownTokens <= 0) {
                    // 就需要 在预热区里， 等待
                    return calWarmUpTime(requiredTokens);
                }
                // 计算 除 目前所有 预热令牌 外 ，剩余需要 获取的 令牌 需要等待时间
                double requiredColdDownTokens = Math.min(currentColdDownTokens, requiredTokens);
                // 计算 在 整个 等待 之后 ，可用的预热令牌
                long coldDownWaitTime = calColdDownTime(storedTokens, storedTokens - requiredColdDownTokens);
                // 计算 在 整个 等待 之后 ，需要 等待
                long warmUpWaitTime = calWarmUpTime(requiredTokens - requiredColdDownTokens);
                return coldDownWaitTime + warmUpWaitTime;
            }

            /**
             * 求以当前 令牌 状态 开始 ，到足够 令牌数状态 的等待 时间
             *
             * @param upTokens   上面的 令牌数---- 起始
             * @param downTokens 下面的 令牌数----- 最终
             * @return 等待时间
             */
            private long calColdDownTime(double upTokens, double downTokens) {
                double upside = (upTokens - warmUpTokens) * coldDownSlop + warmUpInterval;
                double downside = (downTokens - warmUpTokens) * coldDownSlop + warmUpInterval;
                // 块数
                double height = upTokens - downTokens;
                // Trapezoid area. In the example above, taking 1 token from a full bucket of 20
                // gives upside 300000 and downside 280000, so the wait is 290000 µs.
                return (long) ((upside + downside) * height / DOUBLE);
            }

            private long calWarmUpTime(double tokens) {
                return (long) (warmUpInterval * tokens);
            }
        }
    }

}
