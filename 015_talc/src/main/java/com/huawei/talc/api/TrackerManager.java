/*
 * Abstract contract behind TrackerFactory: create, hand out and release server and client trackers
 * (each getter has an async variant), look up the current tracker, report whether tracking is
 * enabled, and stop.
 */
package com.huawei.talc.api;

public abstract class TrackerManager {

    public abstract Tracker createTracker(boolean isSrvTracker);

    public abstract boolean enableTracker();

    public abstract Tracker getServerTracker();

    public abstract Tracker getServerTracker(boolean isAsync);

    public abstract Tracker getClientTracker();

    public abstract Tracker getClientTracker(boolean isAsync);

    public abstract void releaseSrvTracker(Tracker tracker);

    public abstract void releaseCltTracker(Tracker tracker);

    public abstract Tracker getCurrentTracker();

    public abstract void stop();

}
