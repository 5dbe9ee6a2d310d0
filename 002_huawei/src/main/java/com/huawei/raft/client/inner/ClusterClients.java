package com.huawei.raft.client.inner;

import com.huawei.aamonitor.server.config.EtcdParamConfigs;
import com.huawei.raft.bean.ResponseState;
import com.huawei.raft.bean.message.BaseMsg;
import com.huawei.raft.bean.message.response.AcceptableResponse;
import com.huawei.raft.client.clientutils.ArbiterBlockSocketClient;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client abstract class
 *
 * @param <T> Transmitted message types. Must be a subclass of BaseMsg
 * @param <I> Message types for replies. Must be an implementation subclass of AcceptableResponse.
 */
public abstract class ClusterClients<T extends BaseMsg, I extends AcceptableResponse> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClusterClients.class);

    /**
     * Clients of the target nodes, keyed by target
     */
    protected final Map<String, ArbiterBlockSocketClient<I>> clients;

    /**
     * Target host (instance id, response status)
     */
    protected final Map<String, ResponseState> responseStateMap = new ConcurrentHashMap<>();

    /**
     * Latch counting one per client; opens when every client has counted down.
     */
    protected final CountDownLatch countDownLatch;

    public ClusterClients(Map<String, ArbiterBlockSocketClient<I>> clients) {
        this.clients = clients;
        // The latch count equals the number of clients, so each target must count down exactly
        // once, whether by its task or by being skipped. An empty map gives a latch that is
        // already open.
        this.countDownLatch = new CountDownLatch(clients.size());
    }

    /**
     * Multithreaded requests are sent for companion network requests and latches are added. Collect response.
     *
     * @param sendMsg Message body
     * @return The number of successful requests is returned.
     */
    public int sendRequest(T sendMsg) {
        LOGGER.info("start to send for [{}]", sendMsg.getClass().getSimpleName());
        // Tasks are submitted before the wait begins, so results can be written into
        // responseStateMap while this thread is waiting.
        submitInThreadPool(sendMsg);
        try {
            // The wait lasts at most the request timeout plus a margin, e.g. 3000 + 500 = 3500 ms.
            // On timeout or interrupt, the count below covers only the responses recorded so far.
            if (!countDownLatch.await(requestTimeout() + this.countDownLatchMargin(), TimeUnit.MILLISECONDS)) {
                LOGGER.warn("countDownLatch timeout, [{}] response collection may not be complete", sendMsg.getClass());
            }
        } catch (InterruptedException e) {
            LOGGER.error("Interrupted or Execution Exception during [{}], e: [{}]", sendMsg.getClass(), e.getClass());
        }
        logTotalResult(sendMsg.getClass(), responseStateMap);
        // Only ACCEPTED entries count. Targets with no entry or with any other state are not
        // successes.
        return (int) responseStateMap.entrySet().stream()
                .filter(a -> a.getValue().equals(ResponseState.ACCEPTED)).count();
    }

    /**
     * Multithreaded requests are sent for companion network requests and latches are added.
     *
     * @param msg Sent message
     */
    abstract void submitInThreadPool(T msg);

    /**
     * Request timeout
     *
     * @return Request timeout
     */
    abstract int requestTimeout();

    /**
     * Extra time (in milliseconds) added to the request timeout when waiting on the latch.
     *
     * @return Extra wait time in milliseconds
     */
    private int countDownLatchMargin() {
        return EtcdParamConfigs.ETCD_PARAMS_CONFIG.getCountDownLatchMargin();
    }

    /**
     * Total response result.
     *
     * @param classT Message type of request
     * @param responseStateMap Map of responses to various messages
     */
    private void logTotalResult(Class<? extends BaseMsg> classT, Map<String, ResponseState> responseStateMap) {
        // Entries are formatted as key:[state] and sorted, so the order in the log line does not
        // depend on map iteration order.
        LOGGER.info("[{}] response result: [{}]", classT.getSimpleName(),
                responseStateMap.entrySet().stream()
                        .map(entry -> String.format(Locale.ROOT, "%s:[%s]",
                                entry.getKey(), entry.getValue()))
                        .sorted().collect(Collectors.toList()));
    }
}
