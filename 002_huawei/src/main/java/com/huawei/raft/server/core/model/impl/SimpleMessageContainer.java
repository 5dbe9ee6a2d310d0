/*
 * Holds the last committed DataLog in memory as a single enum instance and records the clock gap
 * between this node and the sender of each commit. It starts from a committed ADD seed log with
 * log index 0, so readers never get null. commit swaps in the new log and stores the gap;
 * getLastCommittedLog and getDiffTimeLong read them back. delete and rollback change nothing and
 * report success.
 */
package com.huawei.raft.server.core.model.impl;

import com.huawei.controller.dr.core.raft.bean.DataOperation;
import com.huawei.raft.bean.message.LeaderInfo;
import com.huawei.raft.bean.message.request.DataLog;
import com.huawei.raft.server.core.dao.impl.TreeContent;
import com.huawei.raft.server.core.model.DataContainer;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * description: simple memory container
 **/
public enum SimpleMessageContainer implements DataContainer {
    INSTANCE;

    private static final String INNER_ID = "inner";

    private static final int MIN_INTEGER = 0;

    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleMessageContainer.class);

    private static final AtomicLong TIME_DIFF = new AtomicLong(0);

    /**
     * The seed's globalIndex is the TreeContent counter's value when this enum is initialized, and
     * its content is a fresh TreeContent.
     */
    private final DataLog initLog = DataLog.builder().senderInstanceId(INNER_ID)
            .leaderInfo(new LeaderInfo("init", "initIp", MIN_INTEGER)).isCommitted(true).content(new TreeContent()).operation(DataOperation.ADD)
            .logIndex(MIN_INTEGER).globalIndex(TreeContent.getGlobalIndex().get()).build();

    private final AtomicReference<DataLog> lastCommittedLog = new AtomicReference<>(initLog);

    @Override
    public boolean delete(String logId) {
        return true;
    }

    @Override
    public boolean rollback(String logId) {
        return true;
    }

    @Override
    public boolean commit(DataLog dataLog) {
        // The log is set before the gap, so a reader between the two lines sees the new log with
        // the previous gap.
        lastCommittedLog.set(dataLog);
        // Local minus sender time in milliseconds: local 1000 and sender 940 store 60. A negative
        // value means the sender's clock is ahead.
        long timeDiff = new Date().getTime() - dataLog.getSenderTimeLong();
        TIME_DIFF.getAndSet(timeDiff);
        return true;
    }

    @Override
    public DataLog getLastCommittedLog() {
        return lastCommittedLog.get();
    }

    @Override
    public long getDiffTimeLong() {
        return TIME_DIFF.get();
    }

    @Override
    public void logPointerStatus() {
        // The message reports the last committed log's index next to the TreeContent global
        // counter, so the two can be compared.
        LOGGER.info("succeeded to commit data in leader, lastCommittedLog:[{}], global index:{}]",
                lastCommittedLog.get().getLogIndex(), TreeContent.getGlobalIndex().get());
    }
}
