package com.huawei.raft.client.clientutils;

import com.huawei.raft.handler.AbstractSSLSocketInitializer;
import com.huawei.raft.serialization.DRMsgDecoder;

import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.socket.SocketChannel;

/**
 * Initializer for blocking clients
 */
public class DRBlockSocketClientInitializer extends AbstractSSLSocketInitializer {
    private final ChannelInboundHandlerAdapter simpleChannelInboundHandler;

    /**
     * Data processor implementation for inbound messages
     *
     * @param simpleChannelInboundHandler Handler for inbound messages
     */
    public DRBlockSocketClientInitializer(ChannelInboundHandlerAdapter simpleChannelInboundHandler) {
        this.simpleChannelInboundHandler = simpleChannelInboundHandler;
    }

    /**
     * Order matters here. The encoder handles outbound writes, and the decoder must come before
     * the inbound handler so that the handler sees decoded messages, not raw bytes. The same
     * handler instance is added to every channel that this initializer sets up.
     */
    @Override
    protected void initChannelHandler(SocketChannel socketChannel) {
        // Encode outbound messages
        socketChannel.pipeline().addLast(OBJECT_ENCODER);
        // Data interception processor for decoding inbound messages
        socketChannel.pipeline().addLast(new DRMsgDecoder());
        // Data processor implementation for inbound messages
        socketChannel.pipeline().addLast(simpleChannelInboundHandler);
    }
}
