package com.huawei.raft.client.clientutils;

/**
 * client creator
 */
public final class ClientBuilder {
    private ClientBuilder() {
    }

    /**
     * Constructing client
     *
     * @param inboundType The inbound message type
     * @param host host string
     * @param port port number
     * @param instanceId instance Id
     * @return ArbiterBlockSocketClient instance
     */
    public static <I> ArbiterBlockSocketClient<I> builder(Class<I> inboundType, String host, int port,
                                                          String instanceId) {
        // Each call builds a new client with its own event loop group, because a client is shut
        // down after its one send.
        return new ArbiterBlockSocketClient<>(inboundType, host, port, instanceId);
    }
}
