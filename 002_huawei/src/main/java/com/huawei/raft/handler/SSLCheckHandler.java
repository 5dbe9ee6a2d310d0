/*
 * Holds back inbound events on a channel until the TLS handshake of the pipeline's SslHandler
 * ends. channelActive passes activation on once the handshake finishes, whether it succeeds or
 * fails, and logs failures unless they come from non-TLS records. channelRead forwards each
 * message only after a successful handshake and closes the channel otherwise. exceptionCaught
 * always closes the channel and limits error logs through two per-instance fields that remember
 * the class and time of the last logged exception. The initializer creates a new instance for each
 * channel, so that state belongs to one channel.
 */
package com.huawei.raft.handler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.ssl.NotSslRecordException;
import io.netty.handler.ssl.SslHandler;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSLCheckHandler extends ChannelInboundHandlerAdapter {
    private static final Logger LOGGER = LoggerFactory.getLogger(SSLCheckHandler.class);

    /**
     * Sixty seconds must pass before the same exception class is logged again.
     */
    private static final Long ERROR_INTERVAL_MILLI_SEC = 60000L;

    /**
     * No Throwable has the class Object, so the first exception is always logged.
     */
    private Class<?> errorCauseClass = Object.class;

    private Long lastErrorTimeLong = 0L;

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        SslHandler sslHandler = ctx.pipeline().get(SslHandler.class);
        // Without an SslHandler, channelActive is never fired to later handlers.
        if (sslHandler == null) {
            LOGGER.error("channelActive: sslHandler is null, shake hands failed");
            return;
        }

        // A Netty listener runs at once if the handshake has already finished, otherwise when it
        // completes.
        sslHandler.handshakeFuture().addListener(future -> {
            if (future.isSuccess()) {
                ctx.fireChannelActive();
                return;
            }
            // Plain non-TLS bytes on the port are not logged as errors, but activation is still
            // passed on.
            if (!(future.cause() instanceof NotSslRecordException)) {
                LOGGER.error(
                        "channelActive: future is not successful, shake hands failed with [{}]", ctx.channel()
                                .remoteAddress());
                LOGGER.error("wrong ssl : [{}]", future.cause().getClass());
                LOGGER.error("wrong ssl : ", future.cause());
            }
            ctx.fireChannelActive();
        });
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        SslHandler sslHandler = ctx.pipeline().get(SslHandler.class);
        if (sslHandler == null) {
            LOGGER.error("channelRead: sslHandler is null, shake hands failed");
            // The message is not passed on.
            return;
        }
        sslHandler.handshakeFuture().addListener(future -> {
            if (future.isSuccess()) {
                ctx.fireChannelRead(msg);
            } else {
                LOGGER.error("channelRead: future is not success, shake hands failed");
                // A failed handshake ends the connection, so no message from it reaches later
                // handlers.
                ctx.channel().close();
            }
        });
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Checks the wrapped cause rather than the exception itself; for non-TLS input nothing is
        // logged as an error or passed on.
        if (!(cause.getCause() instanceof NotSslRecordException)) {
            logErrorWithInterval(cause);
            ctx.fireExceptionCaught(cause);
        }
        LOGGER.info("ssl exception [{}].", cause.getMessage());
        // Every exception, including non-TLS input, ends with an info log and the channel closing.
        ctx.close();
    }

    // logs a repeated exception class at most once per interval
    private void logErrorWithInterval(Throwable cause) {
        long nowTime = new Date().getTime();
        // Example: the same class 30 s after the last logged one is skipped, and after 61 s it is
        // logged. A different class is logged at once and becomes the remembered class; the time
        // is only updated when something is logged.
        if (!cause.getClass().equals(errorCauseClass) || nowTime - lastErrorTimeLong > ERROR_INTERVAL_MILLI_SEC) {
            LOGGER.error("server exception found during ssl check handler:", cause);
            lastErrorTimeLong = nowTime;
            errorCauseClass = cause.getClass();
        }
    }
}
