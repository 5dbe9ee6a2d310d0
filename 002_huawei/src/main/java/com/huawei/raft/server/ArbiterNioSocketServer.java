/*
 * Starts a Netty TCP listener on the configured host and port, with one acceptor thread and
 * workerSize worker threads. start() builds the ServerBootstrap and must run before doBind(),
 * which reads it. Each accepted connection gets its pipeline from the supplied socketInitializer,
 * while ConnectionLimitHandler sits on the listening channel itself. Binding is asynchronous and a
 * failed bind is retried with no limit, so start() returns before the port is open.
 */
package com.huawei.raft.server;

import com.huawei.raft.handler.AbstractSSLSocketInitializer;
import com.huawei.raft.server.handler.ConnectionLimitHandler;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArbiterNioSocketServer {
    private static final Logger LOGGER = LoggerFactory.getLogger(ArbiterNioSocketServer.class);

    /**
     * SO_BACKLOG_SIZE
     */
    private static final int SERVER_SO_BACKLOG_SIZE = 1024;

    /**
     * 绑定失败时重试间隔 秒
     */
    private static final int BIND_FAILED_RETRY_INTERVAL = 5;

    /**
     * bossGroup 线程数
     */
    private static final int N_THREAD = 1;

    /**
     * Max Connection Limit Of Server
     */
    private static final int MAX_CONNECTION_LIMIT = 200;

    /**
     * 开启server的端口
     */
    private final int port;

    /**
     * server启动时的host
     */
    private final String host;

    /**
     * server工作线程size
     */
    private final int workerSize;

    /**
     * SocketChannel Initializer
     */
    private final AbstractSSLSocketInitializer socketInitializer;

    /**
     * ServerBootstrap
     */
    private ServerBootstrap bootstrap;

    /**
     * 构造函数
     *
     * @param host              本机host
     * @param port              本机端口
     * @param workerSize        本机工作线程size
     * @param socketInitializer 初始化器
     */
    public ArbiterNioSocketServer(String host, int port, int workerSize, AbstractSSLSocketInitializer socketInitializer) {
        this.host = host;
        this.port = port;
        this.workerSize = workerSize;
        this.socketInitializer = socketInitializer;
        LOGGER.info("new server is set as {}:{}, worker size: {}", host, port, workerSize);
    }

    /**
     * 启动端口监听
     */
    public void start() {
        LOGGER.info("start to launch server on {}", port);
        // Each call creates two new event loop groups. The boss group runs the listening channel,
        // and the bind retry timer runs there too.
        EventLoopGroup bossGroup = new NioEventLoopGroup(N_THREAD);
        EventLoopGroup workerGroup = new NioEventLoopGroup(workerSize);
        bootstrap = new ServerBootstrap();
        // handler() applies to the listening channel, so the handler built with
        // MAX_CONNECTION_LIMIT sees every accepted connection, while childHandler() runs once per
        // accepted socket. SO_REUSEADDR allows rebinding a port whose old sockets are still in
        // TIME_WAIT.
        bootstrap.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class).handler(new ConnectionLimitHandler(MAX_CONNECTION_LIMIT))
                .childHandler(socketInitializer).option(ChannelOption.SO_BACKLOG, SERVER_SO_BACKLOG_SIZE)
                .option(ChannelOption.SO_REUSEADDR, Boolean.TRUE);
        doBind();
    }

    /**
     * doBind
     */
    private void doBind() {
        ChannelFuture channelFuture = bootstrap.bind(host, port);
        channelFuture.addListener((ChannelFutureListener) future -> {
            if (future.isSuccess()) {
                LOGGER.info("establish server success on {}:{}", host, port);
            } else {
                LOGGER.warn("establish server failed on {}:{}, cause:{}", host, port, future.cause());
                // After BIND_FAILED_RETRY_INTERVAL seconds the retry runs on the failed channel's
                // event loop and binds again with the same bootstrap. It repeats until an attempt
                // succeeds, and start() is not re-run, so no new groups are made.
                channelFuture.channel().eventLoop().schedule(this::doBind, BIND_FAILED_RETRY_INTERVAL, TimeUnit.SECONDS);
            }
        });
    }
}
