package com.huawei.raft.client.affairthreads;

import com.huawei.raft.bean.ResponseState;
import com.huawei.raft.bean.message.BaseMsg;
import com.huawei.raft.bean.message.response.AcceptableResponse;
import com.huawei.raft.client.clientutils.ArbiterBlockSocketClient;
import com.huawei.raft.thread.DRRunnable;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * Abstract class of SenderThread.
 * <p>
 * <p> it will set response state in response map, use countdown to return
 * </p>
 * <p>
 * use template-method by subclass.
 * </p>
 *
 * @param <T> request type
 * @param <I> response type
 */
public abstract class SenderThread<T extends BaseMsg, I extends AcceptableResponse> extends DRRunnable {

    /**
     * Shared by all sender threads and keyed by arbiter id; only senders built with
     * isEnabledHealthGood true write to it.
     */
    private final static Map<String, Boolean> HEARTBEAT_GOOD = new ConcurrentHashMap<>();

    protected final T sendMsg;

    protected final Map<String, ResponseState> responseStateMap;

    protected final Map.Entry<String, ArbiterBlockSocketClient<I>> entry;

    protected final CountDownLatch countDownLatch;

    private final boolean isEnabledHealthGood;

    /**
     * construct of SenderThread.
     *
     * @param sendMsg             the request will send to follower
     * @param responseStateMap    response map
     * @param entry               entry
     * @param countDownLatch      countDownLatch
     * @param isEnabledHealthGood whether the response updates the heartbeat health state
     */
    public SenderThread(T sendMsg, Map<String, ResponseState> responseStateMap,
            Map.Entry<String, ArbiterBlockSocketClient<I>> entry, CountDownLatch countDownLatch,
            boolean isEnabledHealthGood) {
        this.sendMsg = sendMsg;
        this.responseStateMap = responseStateMap;
        this.entry = entry;
        this.countDownLatch = countDownLatch;
        this.isEnabledHealthGood = isEnabledHealthGood;
    }

    /**
     * when sender thread first run, it's heartbeat functionality works normally.
     */
    public static void initHeartbeatGood(Set<String> serverIdList){
        serverIdList.forEach(e -> HEARTBEAT_GOOD.put(e, Boolean.TRUE));
    }

    /**
     * reset the heartbeat state of all arbiters to healthy.
     */
    public static void resetHeartbeatGood(){
        // Resets only ids already present; ids never registered through initHeartbeatGood are not
        // added.
        HEARTBEAT_GOOD.replaceAll((k, v) -> Boolean.TRUE);
    }

    /**
     * find affair thread status by serverId.
     *
     * @param serverId arbiter id
     * @return is working
     */
    public static boolean findHeartbeatGood(String serverId) {
        // Expects serverId to have been registered through initHeartbeatGood.
        return HEARTBEAT_GOOD.get(serverId);
    }

    /**
     * when arbiter status changed, call this method change status.
     *
     * @param id serverid
     * @param isHealth is working
     */
    private static void changeHeartbeatGood(String id, Boolean isHealth){
        HEARTBEAT_GOOD.put(id, isHealth);
    }

    @Override
    public void runTask() {
        try {
            Optional<I> response = entry.getValue()
                    .sendBusinessMsg(sendMsg, timeout());
            // A reply maps to ACCEPTED or REFUSED by its flag; an empty Optional, from a timeout
            // or no channel, maps to NO_RESPONSE.
            ResponseState responseState = response.map(
                    acceptableResponse -> acceptableResponse.getIsSuccessful()
                            ? ResponseState.ACCEPTED : ResponseState.REFUSED)
                    .orElse(ResponseState.NO_RESPONSE);
            noteDownResultInMap(responseState);
        } finally {
            // Counted down in finally so the thread waiting on the latch is released even if
            // sending throws.
            countDownLatch.countDown();
        }
    }

    /**
     * return timeout time for subclass.
     *
     * @return timeout
     */
    abstract int timeout();

    private void noteDownResultInMap(ResponseState responseState) {
        // The key combines host and id, e.g. host h1 and id a1 give "[h1-a1]".
        String idIp = String.format(Locale.ROOT, "[%s-%s]", entry.getValue().getHost(), entry.getKey());
        responseStateMap.put(idIp, responseState);
        if (isEnabledHealthGood) {
            // A refusal still counts as healthy; only a missing reply marks the arbiter down.
            changeHeartbeatGood(entry.getKey(), !responseState.equals(ResponseState.NO_RESPONSE));
        }
    }
}
