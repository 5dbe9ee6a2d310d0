/*
 * Sets up each new Netty socket channel with an optional TLS layer, a handler that waits for the
 * handshake, and then the subclass's own handlers. initChannel asks loadSSLEngine for an engine,
 * which first fills a class-wide SSLContext under a class lock and then builds a fresh engine from
 * it. When no context can be obtained, the channel gets no SslHandler but still gets
 * SSLCheckHandler. Subclasses add their handlers in initChannelHandler, which runs last, and can
 * use the shared OBJECT_ENCODER.
 */
package com.huawei.raft.handler;

import com.huawei.aamonitor.server.config.LocalConfigs;
import com.huawei.raft.serialization.DRMsgEncoder;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.ssl.SslHandler;

import java.util.Optional;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

public abstract class AbstractSSLSocketInitializer extends ChannelInitializer<SocketChannel> {
    /**
     * Shared by every instance; it stays null until LocalConfigs.etcdSSLContext returns a context,
     * which is then reused for all later channels.
     */
    private static SSLContext sslContext;

    /**
     * Passed to SSLEngine.setUseClientMode; the no-argument constructor picks client mode.
     */
    private final boolean useClientMode;

    /**
     * One encoder serves all pipelines, which Netty allows because DRMsgEncoder is marked
     * Sharable.
     */
    protected static final DRMsgEncoder OBJECT_ENCODER = new DRMsgEncoder();

    public AbstractSSLSocketInitializer() {
        this(true);
    }

    public AbstractSSLSocketInitializer(boolean useClientMode) {
        this.useClientMode = useClientMode;
    }

    @Override
    protected void initChannel(SocketChannel socketChannel) {
        // the SSL handler goes first, the handshake check right after it
        loadSSLEngine().ifPresent(engine -> socketChannel.pipeline().addLast(new SslHandler(engine)));
        // SSLCheckHandler looks up the SslHandler in the pipeline, so it must be added after it;
        // with no SslHandler it only logs and stops events.
        socketChannel.pipeline().addLast(new SSLCheckHandler());
        // Subclass handlers sit behind the SSL pair, so they only see events that SSLCheckHandler
        // passes on.
        initChannelHandler(socketChannel);
    }

    // override it to add your own handler
    protected abstract void initChannelHandler(SocketChannel socketChannel);

    private Optional<SSLEngine> loadSSLEngine() {
        loadSSLContext();
        // All three attempts gave null, so the channel runs without an SslHandler.
        if (sslContext == null) {
            return Optional.empty();
        }
        SSLEngine engine = sslContext.createSSLEngine();
        // Both settings are comma-separated strings, so "a,b" becomes two entries; split does not
        // trim spaces around the names.
        engine.setEnabledProtocols(LocalConfigs.getEtcdProtocols().split(","));
        engine.setEnabledCipherSuites(LocalConfigs.getSslCiphers().split(","));
        // In JSSE the client-auth requirement applies only in server mode.
        engine.setNeedClientAuth(true);
        // Each channel gets its own engine; only the context is shared.
        engine.setUseClientMode(this.useClientMode);
        return Optional.of(engine);
    }

    // tries up to three times to obtain the shared SSL context
    private synchronized static void loadSSLContext() {
        // Once the context is set, later calls return at once; otherwise etcdSSLContext is called
        // up to three times with no delay, and the last result is kept.
        if (sslContext == null) {
            for (int i = 0; i < 3; i++) {
                sslContext = LocalConfigs.etcdSSLContext();
                if (sslContext != null) {
                    return;
                }
            }
        }
    }
}
