/*
 * Static entry point that forwards every call to one shared TrackerManagerImpl. All callers in the
 * JVM therefore get trackers from the same manager, release them to it and stop it.
 */
package com.huawei.talc.api;

import com.huawei.talc.impl.TrackerManagerImpl;

public final class TrackerFactory {

    /**
     * Built once when this class initializes; nothing here can replace it.
     */
    private static final TrackerManager TRAKER_MGR = new TrackerManagerImpl();

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private TrackerFactory() {
    }

    public static TrackerManager getTrackerManager() {
        return TRAKER_MGR;
    }

    public static boolean enableTracker() {
        return TRAKER_MGR.enableTracker();
    }

    public static Tracker getServerTracker() {
        return TRAKER_MGR.getServerTracker();
    }

    public static Tracker getServerTracker(boolean isAsync) {
        return TRAKER_MGR.getServerTracker(isAsync);
    }

    public static Tracker getClientTracker() {
        return TRAKER_MGR.getClientTracker();
    }

    public static Tracker getClientTracker(boolean isAsync) {
        return TRAKER_MGR.getClientTracker(isAsync);
    }

    /**
     * The release methods hand the tracker straight to the manager; which release matches which
     * getter is left to it.
     */
    public static void releaseSrvTracker(Tracker tracker) {
        TRAKER_MGR.releaseSrvTracker(tracker);
    }

    public static void releaseCltTracker(Tracker tracker) {
        TRAKER_MGR.releaseCltTracker(tracker);
    }

    public static Tracker getCurrentTracker() {
        return TRAKER_MGR.getCurrentTracker();
    }

    public static void stop() {
        TRAKER_MGR.stop();
    }
}
