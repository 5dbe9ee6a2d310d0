package com.huawei.raft.client.clientutils;

import com.huawei.aamonitor.server.config.EtcdParamConfigs;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.InetSocketAddress;

/**
 * The base class of blocking and non-blocking client connection tools
 */
public abstract class AbstractArbiterSocketClient {
    /**
     * Monitor client connection management thread, num=1
     */
    private static final int CLIENT_THREAD_MONITOR_COUNT = 1;

    /**
     * Netty client bootstrap
     */
    private final Bootstrap bootstrap = new Bootstrap();

    /**
     * Target address
     */
    private final String host;

    /**
     * Target port number
     */
    private final int port;

    /**
     * Instance Id
     */
    private final String instanceId;

    /**
     * Event loop group of the client
     */
    private final EventLoopGroup group = new NioEventLoopGroup(CLIENT_THREAD_MONITOR_COUNT);

    /**
     * Initialize client bootstrap
     */
    protected void initBootstrap() {
        // The connect timeout is read from the shared config on every call and passed as
        // CONNECT_TIMEOUT_MILLIS. It bounds how long the connect future can stay pending.
        int clientTryConnectTimeout = EtcdParamConfigs.ETCD_PARAMS_CONFIG.getClientTryConnectTimeout();
        // InetSocketAddress resolves the host when it is built, so the lookup happens each time
        // initBootstrap runs.
        bootstrap.group(group).option(ChannelOption.CONNECT_TIMEOUT_MILLIS, clientTryConnectTimeout)
                .channel(NioSocketChannel.class).remoteAddress(new InetSocketAddress(host, port));
        // handler() is called here rather than in the constructor, so fields set by the subclass
        // constructor are already available.
        bootstrap.handler(handler());
    }

    /**
     * Connect to the target address
     *
     * @return Success or failure of connection
     */
    protected ChannelFuture doConnect() {
        // This returns at once, and the caller must wait on the future. initBootstrap must run
        // first, or the bootstrap has no group, channel or address.
        return bootstrap.connect();
    }

    /**
     * Get processor choice
     *
     * @return Processor choice
     */
    protected abstract ChannelInitializer<SocketChannel> handler();

    /**
     * Thread close
     */
    public void shutdown() {
        // The group is final and created once per instance, so after this call the instance cannot
        // connect again.
        group.shutdownGracefully();
    }

    /**
     * Parameter construction
     *
     * @param host Target address
     * @param port Target port number
     * @param instanceId Instance Id
     */
    public AbstractArbiterSocketClient(String host, int port, String instanceId) {
        this.host = host;
        this.port = port;
        this.instanceId = instanceId;
    }

    @Override
    public String toString() {
        return "AbstractArbiterSocketClient(" + "host=" + this.getHost() + ", port=" + port + ")";
    }

    //------------------- 下面是Getter方法。--------------------

    public String getHost() {
        return host;
    }

    public String getInstanceId() {
        return instanceId;
    }
}
