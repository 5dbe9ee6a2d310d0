/*
 * Hands out server and client trackers from two unbounded lock-free pools. A new instance is
 * created when a pool is empty, and the release methods put instances back. Only server trackers
 * are recorded as the calling thread's current tracker. stop empties both pools and shuts TalcMgr
 * down.
 */
package com.huawei.talc.impl;

import com.huawei.talc.api.Tracker;
import com.huawei.talc.api.TrackerManager;
import com.huawei.talc.config.TalcConfigure;
import com.huawei.talc.woodpecker.talc.WoodpeckerTrackerFactory;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 对象池管理器。
 *
 * <p>目前缓存个数没有限制，不会主动释放对象。
 */
public class TrackerManagerImpl extends TrackerManager {

    /**
     * TRACKER holds the last server tracker obtained on each thread. The queues grow with every
     * release and are never trimmed.
     */
    private static final ThreadLocal<Tracker> TRACKER = new ThreadLocal<Tracker>();
    private static ConcurrentLinkedQueue<Tracker> srvTrackerPool = new ConcurrentLinkedQueue<Tracker>();
    private static ConcurrentLinkedQueue<Tracker> cltTrackerPool = new ConcurrentLinkedQueue<Tracker>();

    /**
     * 创建Tracker
     *
     * @param isClient 是否是客户端
     * @return Tracker
     */
    @Override
    public Tracker createTracker(boolean isClient) {
        if (isClient) {
            return getClientTracker();
        }

        return getServerTracker();
    }

    /**
     * 使能Talc框架
     *
     * @return boolean
     */
    @Override
    public boolean enableTracker() {
        // Tracking is on if either the factory or the configuration enables it.
        return WoodpeckerTrackerFactory.enableTracker() || TalcConfigure.getInstance().enableTracker();
    }

    /**
     * 获取服务端Tracker,用于跟踪来自其他服务的请求。
     *
     * <p>不允许嵌套调用<font color="red"><b>startSpan</b></font> 或者
     * <font color="red"><b>setStart</b></font>。
     * 嵌套调用将导致<code>setStart()</code>之前的对象池缓存的Tracker泄露，注意<code>setStop()</code>和<code>release()</code>调用，确保对象正确归还。
     *
     * @return Tracker
     */
    @Override
    public Tracker getServerTracker() {
        // poll returns null on an empty pool, and a new tracker is built in that case. The release
        // methods do not reset trackers, so any state a tracker holds comes back with it.
        Tracker tracker = srvTrackerPool.poll();

        if (tracker == null) {
            tracker = new SrvTrackerImpl();
        }

        // A nested call overwrites the thread's current tracker, so the outer tracker is no longer
        // reachable through getCurrentTracker.
        setCurrentTracker(tracker);
        return tracker;
    }

    /**
     * 获取服务端Tracker,用于跟踪来自其他服务的异步请求。
     *
     * <p>不允许嵌套调用<font color="red"><b>startSpan</b></font> 或者
     * <font color="red"><b>setStart</b></font>。
     * 嵌套调用将导致<code>setStart()</code>之前的对象池缓存的Tracker泄露，注意<code>setStop()</code>和<code>release()</code>调用，确保对象正确归还。
     *
     * @param isAsync 是否是异步
     * @return Tracker
     */
    @Override
    public Tracker getServerTracker(boolean isAsync) {
        // The cast requires the server pool to hold only SrvTrackerImpl instances. Anything else
        // released into it fails here with ClassCastException.
        SrvTrackerImpl tracker = (SrvTrackerImpl) getServerTracker();
        tracker.setAsync(isAsync);

        return tracker;
    }

    /**
     * 获取客户端Tracker。如果当前线程没有context，请注意初始化traceID、spanID和parentID。
     *
     * @return Tracker
     */
    @Override
    public Tracker getClientTracker() {
        Tracker tracker = cltTrackerPool.poll();

        if (tracker == null) {
            tracker = new CltTrackerImpl();
        }

        // Unlike the server path, this leaves the thread's current tracker unchanged.
        return tracker;
    }

    /**
     * 获取客户端Tracker。如果当前线程没有context，请注意初始化traceID、spanID和parentID。
     *
     * @param isAsync 是否为异步
     * @return 当前Tracker
     */
    @Override
    public Tracker getClientTracker(boolean isAsync) {
        CltTrackerImpl tracker = (CltTrackerImpl) getClientTracker();

        tracker.setAsync(isAsync);

        return tracker;
    }

    /**
     * 释放资源
     *
     * @param tracker Tracker
     */
    @Override
    public void releaseSrvTracker(Tracker tracker) {
        // There is no duplicate check. Releasing the same tracker twice puts it in the pool twice,
        // so two later callers can receive the same object.
        srvTrackerPool.add(tracker);
    }

    /**
     * 释放资源
     *
     * @param tracker Tracker
     */
    @Override
    public void releaseCltTracker(Tracker tracker) {
        cltTrackerPool.add(tracker);
    }

    /**
     * 设置当前tracker
     *
     * @param tracker Tracker
     */
    private void setCurrentTracker(Tracker tracker) {
        TRACKER.set(tracker);
    }

    /**
     * 获取当前tracker
     *
     * @return 当前Tracker
     */
    @Override
    public Tracker getCurrentTracker() {
        return TRACKER.get();
    }

    /**
     * 程序停止时调用此方法，清理资源
     */
    @Override
    public void stop() {
        // Pooled trackers are dropped before TalcMgr is shut down. Trackers that callers still
        // hold are not affected.
        srvTrackerPool.clear();
        cltTrackerPool.clear();

        TalcMgr.getInstance().shutdown();
    }
}
