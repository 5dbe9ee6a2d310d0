/*
 * Base for tasks that answer one message received on a Netty channel. It keeps the handler's
 * context for the reply and gives access to the process-wide LocalContext held by RaftManager.
 */
package com.huawei.raft.server.affairthreads;

import com.huawei.raft.RaftManager;
import com.huawei.raft.serialization.DRSerializable;
import com.huawei.raft.server.context.LocalContext;
import com.huawei.raft.thread.DRRunnable;

import io.netty.channel.ChannelHandlerContext;

/**
 * Affair线程基类
 */
public abstract class AffairThread extends DRRunnable {
    /**
     * ChannelHandlerContext
     */
    protected final ChannelHandlerContext ctx;

    /**
     * 构造函数
     *
     * @param ctx ChannelHandlerContext
     */
    protected AffairThread(ChannelHandlerContext ctx) {
        this.ctx = ctx;
    }

    /**
     * check ChannelHandlerContext statues and write message
     *
     * @param channelHandlerContext channel Handler Context
     * @param response              response
     */
    protected void checkWritableAndWrite(ChannelHandlerContext channelHandlerContext, DRSerializable response) {
        // A reply is dropped without notice when the channel is closed or its outbound buffer is
        // above the high-water mark. Writing through channel() starts at the pipeline tail, so the
        // message passes the encoder.
        if (channelHandlerContext.channel().isActive() && channelHandlerContext.channel().isWritable()) {
            channelHandlerContext.channel().writeAndFlush(response);
        }
    }

    /**
     * 获取LocalContext
     *
     * @return LocalContext
     */
    protected LocalContext loadLocalContext() {
        return RaftManager.INSTANCE.loadLocalContext();
    }

    /**
     * findRemoteIp
     *
     * @return String
     */
    protected String findRemoteIp() {
        // Returns the SocketAddress text, which for an InetSocketAddress includes the port and may
        // carry a host name prefix, so it is not a bare IP.
        return ctx.channel().remoteAddress().toString();
    }
}
