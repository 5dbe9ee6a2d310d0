/*
 * On a follower, receives data log messages from the leader. Each message is handed, together with
 * its channel context, to a shared worker pool, so the processing runs off the Netty I/O thread.
 * Before each hand-off, the handler logs a warning if more than two of the pool's threads are
 * already busy.
 */
package com.huawei.raft.server.handler;

import com.huawei.raft.RaftManager;
import com.huawei.raft.bean.message.request.DataLog;
import com.huawei.raft.server.affairthreads.DataLogThread;
import com.huawei.raft.server.context.LocalContext;
import com.huawei.raft.thread.HaMonitorExecutorServiceUtil;
import com.huawei.raft.thread.abortpolicyparams.AbortPoolParamsSmall;

import io.netty.channel.ChannelHandlerContext;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 功能描述
 * 数据同步包入站Handler，用于follower响应leader数据同步包入站的ServerHandler
 */
public class DataSyncHandler extends BaseMsgInboundHandler<DataLog> {
    private static final Logger LOGGER = LoggerFactory.getLogger(DataSyncHandler.class);
    /**
     * Looked up in the pool registry by the worker class's simple name, so every instance of this
     * handler shares one pool.
     */
    private static final ExecutorService DATASYNC_THREAD_POOL =
            HaMonitorExecutorServiceUtil.getThreadPoolByName(new AbortPoolParamsSmall(DataLogThread.class.getSimpleName()));

    private final LocalContext localContext = RaftManager.INSTANCE.loadLocalContext();

    /**
     * Log方法中的数据同步入站线程池的线程数量
     */
    public static void logDataSyncHandler() {
        // The active count is only an estimate and the warning is only a log line; the task is
        // submitted either way.
        int activeCount = ((ThreadPoolExecutor) DATASYNC_THREAD_POOL).getActiveCount();
        if (activeCount > ABNORMAL_COUNT) {
            LOGGER.warn("CRUCIAL:total threads in datasync handler: [{}] ", activeCount);
        }
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, DataLog dataLog) {
        LOGGER.info("receive dataLog from [{}], isCommitted:[{}], operation:[{}], msgId:[{}], " +
                        "local state: [{}]",
                dataLog.getSenderInstanceId(), dataLog.isCommitted(), dataLog.getOperation(), dataLog.getMsgId(),
                localContext.getState().get());
        startNewThreadHandle(ctx, dataLog);
    }

    private void startNewThreadHandle(ChannelHandlerContext ctx, DataLog dataLog) {
        logDataSyncHandler();
        DATASYNC_THREAD_POOL.execute(new DataLogThread(dataLog, ctx));
    }
}
