/*
 * Task that serves one outer request per connection. The current role affairs object builds a
 * RaftResponse, and a failed result is logged with the operation and error. The response is then
 * written and the client connection closed.
 */
package com.huawei.raft.server.affairthreads;

import com.huawei.controller.dr.core.raft.bean.message.RaftRequest;
import com.huawei.raft.bean.message.response.RaftResponse;

import io.netty.channel.ChannelHandlerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RaftRequestThread
 */
public class RaftRequestThread extends AffairThread {
    private static final Logger LOGGER = LoggerFactory.getLogger(RaftRequestThread.class);

    /**
     * raftRequest
     */
    private final RaftRequest raftRequest;

    /**
     * 构造函数
     *
     * @param raftRequest RaftRequest
     * @param ctx         ChannelHandlerContext
     */
    public RaftRequestThread(RaftRequest raftRequest, ChannelHandlerContext ctx) {
        super(ctx);
        this.raftRequest = raftRequest;
    }

    @Override
    public void runTask() {
        RaftResponse raftResponse = loadLocalContext().findLocalRoleAffairs().receiveOuterRequestHandle(raftRequest, ctx);
        if (!raftResponse.getIsSynced()) {
            LOGGER.info("trying to send raftResponse for request [{}] to [{}] with result [{}], e: [{}]",
                    raftRequest.getOperation(), findRemoteIp(), raftResponse.getIsSynced(), raftResponse.getEtcdException());
        }
        // If the write is skipped because the channel is inactive or not writable, the client gets
        // no reply, but the close that follows still ends the connection.
        checkWritableAndWrite(ctx, raftResponse);
        // 关闭外部客户端连接
        ctx.close();
    }

}
