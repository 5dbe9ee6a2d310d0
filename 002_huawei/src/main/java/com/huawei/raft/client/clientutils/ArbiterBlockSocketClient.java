package com.huawei.raft.client.clientutils;

import com.huawei.raft.client.ArbiterSyncMsgClientHandler;
import com.huawei.raft.serialization.DRSerializable;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Blocking client
 */
public class ArbiterBlockSocketClient<I> extends AbstractArbiterSocketClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(ArbiterBlockSocketClient.class);

    /**
     * Data processor implementation for inbound messages
     */
    private final ArbiterSyncMsgClientHandler<I> drSyncMsgClientHandler;

    public ArbiterBlockSocketClient(Class<I> inboundType, String host, int port, String instanceId) {
        super(host, port, instanceId);
        // This is one handler per client. handler() passes it into the pipeline, so replies reach
        // the same object that sendMessage waits on.
        drSyncMsgClientHandler = new ArbiterSyncMsgClientHandler<>(inboundType);
    }

    @Override
    protected ChannelInitializer<SocketChannel> handler() {
        return new DRBlockSocketClientInitializer(drSyncMsgClientHandler);
    }

    /**
     * To establish a network connection with the server, you can send a blocking operation to the server through this connection.
     *
     * @param cmdMsg  input command
     * @param timeout timeout time
     * @return response message
     */
    public Optional<I> sendBusinessMsg(DRSerializable cmdMsg, int timeout) {
        try {
            // The bootstrap is configured on each call, just before connecting.
            initBootstrap();
            ChannelFuture future = doConnect();
            future.addListener(new ClientResultPrintListener(getHost()));
            // This blocks the caller until the connect succeeds, fails or hits the connect
            // timeout. Interrupts do not end the wait.
            future.awaitUninterruptibly();
            if (!future.isSuccess()) {
                LOGGER.error("connect to server failed [{}]", cmdMsg.getClass().getSimpleName());
                return Optional.empty();
            }
            return drSyncMsgClientHandler.sendMessage(cmdMsg, timeout);
        } finally {
            // This runs on every path, including a failed connect, so the event loop group is
            // released and each client serves only one send.
            this.shutdown();
        }
    }
}
