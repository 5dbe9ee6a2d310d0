/*
 * Task that handles one DataLog sync message. The node's current role affairs object decides
 * whether to accept it, and the outcome goes back to the sender as a DataSyncResponse with this
 * node's instance id; the connection is left open.
 */
package com.huawei.raft.server.affairthreads;

import com.huawei.raft.bean.message.request.DataLog;
import com.huawei.raft.bean.message.response.DataSyncResponse;
import com.huawei.raft.server.context.LocalContext;

import io.netty.channel.ChannelHandlerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DataSyncRequestHandler
 */
public class DataLogThread extends AffairThread {
    private static final Logger LOGGER = LoggerFactory.getLogger(DataLogThread.class);

    /**
     * dataSync request
     */
    private final DataLog dataLog;

    /**
     * 构造函数
     *
     * @param dataLog dataSync request
     * @param ctx     ChannelHandlerContext
     */
    public DataLogThread(DataLog dataLog, ChannelHandlerContext ctx) {
        super(ctx);
        this.dataLog = dataLog;
    }

    @Override
    public void runTask() {
        LocalContext localContext = loadLocalContext();
        LOGGER.info("receive DataLog Request from {} term: {} local state: {}", dataLog.getSenderInstanceId(), dataLog.getLeaderInfo().getLeaderTerm(),
                localContext.getState().get());
        // findLocalRoleAffairs() is called when the task runs, so the decision follows whatever
        // object it returns then, not at the time the message arrived.
        Boolean isNoted = localContext.findLocalRoleAffairs().receiveDataSyncRequestHandle(dataLog);
        LOGGER.info("trying to send DataSyncResponse to [{}] with result [{}]", findRemoteIp(), isNoted);
        checkWritableAndWrite(ctx, new DataSyncResponse(localContext.getLocalInstanceId(), isNoted));
    }

}
