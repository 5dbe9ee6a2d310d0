/*
 * Pools client and server tracker instances in static lock-free queues shared by every manager
 * instance, and remembers per thread the server tracker last handed out. getServerTracker takes a
 * pooled tracker or creates one and records it as current. The release methods return trackers to
 * the pools, and stop empties both pools.
 */
package com.huawei.talc.woodpecker.talc;

import com.huawei.talc.woodpecker.talc.impl.ClientTrackerImpl;
import com.huawei.talc.woodpecker.talc.impl.ServerTrackerImpl;

import java.util.concurrent.ConcurrentLinkedQueue;

public class WoodpeckerTrackerManager {

    /**
     * Set only by getServerTracker; read by getCurrentTracker.
     */
    private static final ThreadLocal<WoodpeckerTracker> TRACKER = new ThreadLocal<WoodpeckerTracker>();

    private static ConcurrentLinkedQueue<WoodpeckerTracker> clientTrackerPool = new ConcurrentLinkedQueue<WoodpeckerTracker>();

    private static ConcurrentLinkedQueue<WoodpeckerTracker> serverTrackerPool = new ConcurrentLinkedQueue<WoodpeckerTracker>();

    public WoodpeckerTracker getClientTracker() {
        // poll removes the head, or gives null when the pool is empty.
        WoodpeckerTracker tracker = clientTrackerPool.poll();
        if (tracker == null) {
            tracker = new ClientTrackerImpl();
            clientTrackerPool.add(tracker);
        }
        return tracker;
    }

    public WoodpeckerTracker getServerTracker() {
        WoodpeckerTracker tracker = serverTrackerPool.poll();
        if (tracker == null) {
            tracker = new ServerTrackerImpl();
            serverTrackerPool.add(tracker);
        }
        setCurrentTracker(tracker);
        return tracker;
    }

    public WoodpeckerTracker getCurrentTracker() {
        return TRACKER.get();
    }

    public void releaseClientTracker(WoodpeckerTracker tracker) {
        clientTrackerPool.add(tracker);
    }

    public void releaseServerTracker(WoodpeckerTracker tracker) {
        serverTrackerPool.add(tracker);
    }

    /**
     * Only the pools are emptied; trackers already handed out or held in a ThreadLocal are
     * untouched.
     */
    public void stop() {
        clientTrackerPool.clear();
        serverTrackerPool.clear();
    }

    private void setCurrentTracker(WoodpeckerTracker tracker) {
        TRACKER.set(tracker);
    }

}
