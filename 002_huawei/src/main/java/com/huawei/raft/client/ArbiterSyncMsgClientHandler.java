package com.huawei.raft.client;

import com.huawei.raft.serialization.DRSerializable;
import com.huawei.raft.utils.SleepUtils;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * client handler that sends a message and returns the response to the caller in a sync way:
 * the caller blocks until the response arrives or the timeout elapses.
 *
 * @param <I> message type
 */
public class ArbiterSyncMsgClientHandler<I> extends SimpleChannelInboundHandler<I> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ArbiterSyncMsgClientHandler.class);

    /**
     * waitCtxInitComplete polls up to 20 times at 50 ms, so a sender waits about one second for
     * the channel to become active.
     */
    private static final int RETRY_INTERVAL = 50;

    private static final int RETRY_TIMES = 20;

    private CountDownLatch countDownLatch;

    private I message;

    private ChannelHandlerContext channelHandlerContext;

    /**
     * constructor of ArbiterSyncMsgClientHandler.
     *
     * @param inboundMessageType message type
     */
    public ArbiterSyncMsgClientHandler(Class<I> inboundMessageType) {
        super(inboundMessageType);
    }

    /**
     * connection has been established, channel will active.
     *
     * @param ctx channel ctx
     * @throws Exception exception
     */
    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        // Kept so sendMessage, running on the caller's thread, can write and close through this
        // context.
        channelHandlerContext = ctx;
    }

    /**
     * call when channel inactive.
     *
     * @param ctx channelHandlerContext
     */
    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        // Releases a caller blocked in sendAndGet when the connection drops, so it returns without
        // waiting out the full timeout.
        if (countDownLatch != null) {
            countDownLatch.countDown();
        }
        if (channelHandlerContext != null) {
            channelHandlerContext.close();
        }
        ctx.close();
    }

    /**
     * call when error occurred.
     *
     * @param ctx channelHandlerContext
     * @param cause throwable
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        channelHandlerContext.close();
        ctx.close();
        LOGGER.error("{} server exception: {}", getClass(), cause.getMessage());
    }

    @Override
    public void channelRead0(ChannelHandlerContext ctx, I msg) {
        // stop be blocked by CountDownLatch object.
        this.message = msg;
        countDownLatch.countDown();
        // release relative resources.
        channelHandlerContext.close();
        ctx.close();
    }

    /**
     * send message to arbiter server.
     *
     * @param toSendMsg toSendMsg
     * @param timeout timeout in milliseconds
     * @return return msg from arbiter
     */
    public Optional<I> sendMessage(DRSerializable toSendMsg, int timeout) {
        waitCtxInitComplete();
        if (null == channelHandlerContext) {
            LOGGER.error("channelHandlerContext init failed.");
            return Optional.empty();
        }
        return sendAndGet(toSendMsg, timeout);
    }

    private Optional<I> sendAndGet(DRSerializable toSendMsg, int timeout) {
        // A fresh latch per send. It must exist before the write, since the reply can arrive on
        // the event loop before await is reached.
        countDownLatch = new CountDownLatch(1);
        // If the channel is inactive or not writable nothing is sent, and the call simply waits
        // out the timeout.
        checkWritableAndWrite(channelHandlerContext, toSendMsg);
        try {
            if (!countDownLatch.await(timeout, TimeUnit.MILLISECONDS)) {
                // it's thread safe inner log function.
                LOGGER.error("receive return info timeout, send msg type:[{}]", toSendMsg.getClass().getSimpleName());
                return Optional.empty();
            }
        } catch (InterruptedException e) {
            LOGGER.info("cause interrupted.");
        } finally {
            // The channel is closed after every exchange, whether it succeeded, timed out or was
            // interrupted.
            channelHandlerContext.close();
        }
        return Optional.ofNullable(message);
    }

    private void waitCtxInitComplete() {
        int retryTime = 0;
        while (channelHandlerContext == null) {
            // Post-increment: with RETRY_TIMES 20 the loop sleeps at most 20 times before giving
            // up.
            if (retryTime++ == RETRY_TIMES) {
                break;
            }
            SleepUtils.sleep(RETRY_INTERVAL, TimeUnit.MILLISECONDS);
        }
    }

    private void checkWritableAndWrite(ChannelHandlerContext ctx, DRSerializable request) {
        if (ctx.channel()
            .isActive() && ctx.channel()
            .isWritable()) {
            ctx.writeAndFlush(request);
        }
    }
}
