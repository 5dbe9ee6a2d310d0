/*
 * Common base for the Raft server's typed inbound handlers. It holds the node's local context and
 * a thread-count warning threshold that subclasses share. It also provides a guarded reply write,
 * and closes the channel when it goes inactive or when an error occurs.
 */
package com.huawei.raft.server.handler;

import com.huawei.raft.RaftManager;
import com.huawei.raft.serialization.DRSerializable;
import com.huawei.raft.server.context.LocalContext;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 功能描述
 * 消息入站Handler基类
 */
public abstract class BaseMsgInboundHandler<T> extends SimpleChannelInboundHandler<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger(BaseMsgInboundHandler.class);

    /**
     * Subclasses log a warning when more than this many of their pool's threads are busy at once.
     */
    protected static final int ABNORMAL_COUNT = 2;

    protected final LocalContext localContext = RaftManager.INSTANCE.loadLocalContext();

    /**
     * Sends the reply only while the channel is open and its outbound buffer still accepts data;
     * otherwise the reply is dropped without notice.
     */
    protected void checkWritableAndWrite(ChannelHandlerContext ctx, DRSerializable response) {
        if (ctx.channel().isActive() && ctx.channel().isWritable()) {
            ctx.channel().writeAndFlush(response);
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        ctx.close();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        ctx.close();
        InetSocketAddress ipSocket = (InetSocketAddress) ctx.channel().remoteAddress();
        LOGGER.error("[channelException][{}] server exception with [{}]: [{}]", getClass(), ipSocket, cause);
    }
}
