/*
 * Sets up each outer client connection without SSL. Inbound bytes pass the traffic shaper, are
 * decoded by DRMsgDecoder and reach RaftRequestHandler, and replies go back out through
 * OBJECT_ENCODER and the shaper.
 */
package com.huawei.raft.server;

import com.huawei.raft.handler.AbstractSSLSocketInitializer;
import com.huawei.raft.serialization.DRMsgDecoder;
import com.huawei.raft.server.handler.RaftRequestHandler;

import io.netty.channel.socket.SocketChannel;
import io.netty.handler.traffic.ChannelTrafficShapingHandler;

/**
 * Arbiter Outer Server SocketChannel Initializer
 */
public class ArbiterOuterServerSocketInitializer extends AbstractSSLSocketInitializer {
    /**
     * 构造函数
     */
    public ArbiterOuterServerSocketInitializer() {
        // 不启用SSL
        super(false);
    }

    /**
     * The third shaping argument is the check interval in milliseconds, so 1024 * 1024 means the
     * counters are recomputed about every 17.5 minutes.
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
        socketChannel.pipeline().addLast(new RaftRequestHandler());
    }
}
