/*
 * Repeatedly watches one key on a background thread and passes each outcome to listeners.
 * startWatch starts a loop that calls RaftRequestClient.startWatch until stopWatch sets the flag.
 * Each result, or each error other than a watch timeout, is queued on a single-thread pool that
 * calls every listener in list order. Callbacks therefore run one at a time, off the watch thread
 * and in arrival order. After a non-timeout error the loop sleeps for the configured wait before
 * watching again.
 */
package com.huawei.raft.client.outer;

import com.huawei.aamonitor.server.config.EtcdParamConfigs;
import com.huawei.raft.bean.etcdbean.EtcdResult;
import com.huawei.raft.bean.etcdbean.exception.EtcdException;
import com.huawei.raft.client.interfaces.WatchListener;
import com.huawei.raft.server.core.service.bean.WatchInfo;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RaftLoopWatchHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(RaftLoopWatchHandler.class);

    /**
     * A single thread keeps callbacks in submission order, even when the watch loop produces
     * outcomes faster than listeners finish.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor();
    private final RaftRequestClient client;
    private final WatchInfo watchInfo;
    private final List<WatchListener> listeners;

    // the watch loop ends once the current watch returns after this is set.
    private volatile boolean stop;

    public RaftLoopWatchHandler(RaftRequestClient client, WatchInfo watchInfo,
                                List<WatchListener> listeners) {
        this.client = client;
        this.watchInfo = watchInfo;
        this.listeners = listeners;
    }

    /**
     * watch后得到的变更提交给监听者
     *
     * @param result get result after watch for the watch key
     */
    public void onCompleted(EtcdResult result) {
        addPendingCallBack(result, null);
    }

    /**
     * when watch failed or timeout.
     *
     * @param t see throw exception
     */
    public void onThrowable(EtcdException t) {
        // Timeouts are only logged, never passed to listeners, and the loop re-watches without
        // waiting.
        if (t.getErrorCode() == EtcdException.WATCH_TIMEOUT_CODE) {
            LOGGER.warn("watch key={} temporary failed, due to watch timeout [{}]", watchInfo.getKey(), t);
        } else {
            LOGGER.warn("watch key={} temporary failed, Etcd may be something wrong. [{}]", watchInfo.getKey(), t);
            addPendingCallBack(null, t);
            // Called on the watch thread, so the sleep delays the next watch attempt rather than
            // the callbacks.
            waitMoment();
        }
    }

    private void waitMoment() {
        try {
            // 按配置的失败等待时间间隔后再继续watch
            int loopWatchFailedWaitTime = EtcdParamConfigs.ETCD_PARAMS_CONFIG.getClientLoopWatchFailedWaitTime();
            TimeUnit.MILLISECONDS.sleep(loopWatchFailedWaitTime);
        } catch (InterruptedException e) {
            // The interrupt flag is restored; the thrown exception escapes the watch loop on its
            // thread and ends it, and the discarded Future captures it.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each call creates its own executor and loop; calling twice without stopping runs two loops
     * on the same key.
     */
    public void startWatch() {
        stop = false;
        ExecutorService watchExecutor = Executors.newSingleThreadExecutor();
        watchExecutor.submit(() -> {
            while (!stop) {
                try {
                    EtcdResult result = client.startWatch(watchInfo);
                    onCompleted(result);
                } catch (EtcdException etcdException) {
                    onThrowable(etcdException);
                }
            }
        });
        // shutdown lets the submitted loop keep running and frees the thread once the loop exits.
        watchExecutor.shutdown();
    }

    public void stopWatch() {
        this.stop = true;
    }

    private void addPendingCallBack(EtcdResult result, Throwable throwable) {
        // When throwable is null, result must have a node, because the log line reads
        // result.getNode().getKey().
        pool.execute(() -> listeners.forEach(listener -> {
            if (throwable != null) {
                LOGGER.info("watch onException for key={} with e:[{}]", watchInfo.getKey(), throwable);
                listener.onException(throwable);
            } else {
                LOGGER.info("watch changed for key={} for watch dir={}", result.getNode().getKey(),
                        watchInfo.getKey());
                listener.changed(result);
            }
        }));
    }
}
