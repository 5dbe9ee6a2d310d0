package com.huawei.baize.avauger.base;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.TimeUnit;

/**
 * A stop watch.
 */
public final class Stopwatch {

    private boolean running;

    private Instant startInstant;

    /**
     * Holds the nanoseconds of the last completed run. stop overwrites it, so start and stop
     * cycles do not add up.
     */
    private long duration;

    /**
     * create unstared
     * @return Stopwatch
     */
    public static Stopwatch createUnstarted() {
        return new Stopwatch();
    }

    /**
     * Create and start this stop watch immediately.
     * @return Stopwatch
     */
    public static Stopwatch createStarted() {
        Stopwatch stopwatch = new Stopwatch();
        stopwatch.start();
        return stopwatch;
    }

    /**
     * Return whether this timer is running.
     * @return boolean
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Start this stop watch.
     */
    public void start() {
        if (running) {
            throw new IllegalStateException("This stop watch is already running.");
        }
        running = true;
        startInstant = Instant.now();
    }

    /**
     * Stop this stop watch.
     */
    public void stop() {
        if (!running) {
            throw new IllegalStateException("This stop watch is already stopped.");
        }
        running = false;
        duration = Duration.between(startInstant, Instant.now()).toNanos();
    }

    /**
     * Reset this stop watch.
     */
    public void reset() {
        // This works in any state, including while running. startInstant is left as is and
        // replaced by the next start.
        running = false;
        duration = 0L;
    }

    /**
     * Get the current elapsed time as a duration.
     * @return Duration
     */
    public Duration elapsed() {
        return Duration.ofNanos(elapsedNanos());
    }

    /**
     * Get the current elapsed time.
     * @param desiredUnit TimeUnit
     * @return long
     */
    public long elapsed(TimeUnit desiredUnit) {
        // TimeUnit.convert truncates, so 1,999,999 ns gives 1 ms.
        return desiredUnit.convert(elapsedNanos(), TimeUnit.NANOSECONDS);
    }

    private long elapsedNanos() {
        // A running watch gives the live span since start. A stopped one gives the stored run, or
        // 0 if it was never stopped.
        return running ? Duration.between(startInstant, Instant.now()).toNanos() : duration;
    }
}
