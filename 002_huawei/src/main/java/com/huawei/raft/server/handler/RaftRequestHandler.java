/*
 * Accepts Raft requests and passes each one, with its channel context, to a shared worker pool.
 * Before each hand-off it logs a warning if more than two of that pool's threads are busy. Each
 * request produces only a debug line, giving its guest index, operation and sender address.
 */
package com.huawei.raft.server.handler;

import com.huawei.controller.dr.core.raft.bean.message.RaftRequest;
import com.huawei.raft.server.affairthreads.RaftRequestThread;
import com.huawei.raft.thread.HaMonitorExecutorServiceUtil;
import com.huawei.raft.thread.abortpolicyparams.AbortPoolParamsLarge;

import io.netty.channel.ChannelHandlerContext;

import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 功能描述
 * raft请求入站Handler，用于响应raft请求入站的ServerHandler
 */
public class RaftRequestHandler extends BaseMsgInboundHandler<RaftRequest> {
    private static final Logger LOGGER = LoggerFactory.getLogger(RaftRequestHandler.class);
    /**
     * Keyed in the pool registry by the worker class's simple name, so all instances of this
     * handler share one pool built from the large parameter set.
     */
    private static final ExecutorService RAFT_REQUEST_THREAD_POOL =
            HaMonitorExecutorServiceUtil.getThreadPoolByName(new AbortPoolParamsLarge(RaftRequestThread.class.getSimpleName()));

    /**
     * Log方法中的Raft请求入站线程池的线程数量
     */
    public static void logRaftRequestHandler() {
        int activeCount = ((ThreadPoolExecutor) RAFT_REQUEST_THREAD_POOL).getActiveCount();
        if (activeCount > ABNORMAL_COUNT) {
            LOGGER.warn("CRUCIAL:total threads in raft request handler: [{}] ", activeCount);
        }
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, RaftRequest raftRequest) {
        // The remote address is read only for the log line.
        InetSocketAddress ipSocket = (InetSocketAddress) ctx.channel().remoteAddress();
        LOGGER.debug("receive raftRequest [{}]:[{}] from [{}]",
                raftRequest.getGuestIndex(), raftRequest.getOperation(), ipSocket);
        startNewThreadHandle(ctx, raftRequest);
    }

    private void startNewThreadHandle(ChannelHandlerContext ctx, RaftRequest raftRequest) {
        logRaftRequestHandler();
        RAFT_REQUEST_THREAD_POOL.execute(new RaftRequestThread(raftRequest, ctx));
    }
}
