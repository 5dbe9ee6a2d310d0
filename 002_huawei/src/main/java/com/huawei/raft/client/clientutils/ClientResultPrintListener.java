/*
 * Logs a failed connection attempt, with the target host and the failure cause, once a Netty
 * connect future completes; a successful connect produces no output.
 */
package com.huawei.raft.client.clientutils;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connection result listeners
 */
public class ClientResultPrintListener implements ChannelFutureListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientResultPrintListener.class);

    /**
     * Client-side target host
     */
    private final String host;

    @Override
    public void operationComplete(ChannelFuture channelFuture) {
        // The listener runs whether the connect succeeded, failed or was cancelled, and only the
        // non-success cases are logged.
        if (!channelFuture.isSuccess()) {
            LOGGER.error("connect failed with {}, For {}", host, channelFuture.cause());
        }
    }

    /**
     * Client-side target host
     *
     * @param host Target address
     */
    public ClientResultPrintListener(String host) {
        this.host = host;
    }
}
