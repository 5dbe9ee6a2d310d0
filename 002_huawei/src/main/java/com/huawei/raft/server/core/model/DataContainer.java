package com.huawei.raft.server.core.model;

import com.huawei.raft.bean.message.request.DataLog;

/**
 * description: data container operations
 */
public interface DataContainer {
    /**
     * delete recall
     *
     * @param logId as request logId
     * @return operation status
     */
    boolean delete(String logId);

    /**
     * rollback
     *
     * @param logId as request logId
     * @return operation status
     */
    boolean rollback(String logId);

    /**
     * commit the given log
     *
     * @param dataLog as commit log
     * @return operation status
     */
    boolean commit(DataLog dataLog);

    /**
     * query the lastCommittedLog
     *
     * @return lastCommittedLog
     */
    DataLog getLastCommittedLog();

    /**
     * query the diff time Long between the local time and the sender time of the last commit
     *
     * @return diff time Long
     */
    long getDiffTimeLong();

    /**
     * log the current commit pointers
     */
    void logPointerStatus();
}
