/*
 * Sets up each connection between arbiter nodes without SSL. After traffic shaping and
 * DRMsgDecoder, a decoded message goes to DataSyncHandler, then HeartbeatHandler, then
 * VoteRequestHandler, and reaches a later handler only if an earlier one passes it on. Replies
 * leave through OBJECT_ENCODER.
 */
package com.huawei.raft.server;

import com.huawei.raft.handler.AbstractSSLSocketInitializer;
import com.huawei.raft.serialization.DRMsgDecoder;
import com.huawei.raft.server.handler.DataSyncHandler;
import com.huawei.raft.server.handler.HeartbeatHandler;
import com.huawei.raft.server.handler.VoteRequestHandler;

import io.netty.channel.socket.SocketChannel;
import io.netty.handler.traffic.ChannelTrafficShapingHandler;

/**
 * Arbiter Server SocketChannel Initializer
 */
public class ArbiterServerSocketInitializer extends AbstractSSLSocketInitializer {
    /**
     * 构造函数
     */
    public ArbiterServerSocketInitializer() {
        // 不启用SSL
        super(false);
    }

    /**
     * Order matters for writes made from a handler's own context: they travel toward the head, so
     * they meet the encoder only because it is added before the handlers.
     */
    @Override
    protected void initChannelHandler(SocketChannel socketChannel) {
        // 限制流入流出流量为1MB/s
        socketChannel.pipeline().addLast(new ChannelTrafficShapingHandler(1024 * 1024, 1024 * 1024, 1024 * 1024));
        // 对象编码
        socketChannel.pipeline().addLast(OBJECT_ENCODER);
        // 创建解码器
        socketChannel.pipeline().addLast(new DRMsgDecoder());
        // 添加数据处理器
        socketChannel.pipeline().addLast(new DataSyncHandler());
        // 添加心跳检测器
        socketChannel.pipeline().addLast(new HeartbeatHandler());
        // 添加投票处理器
        socketChannel.pipeline().addLast(new VoteRequestHandler());
    }
}
