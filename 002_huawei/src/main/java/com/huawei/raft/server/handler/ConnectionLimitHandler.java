/*
 * Caps how many accepted connections a server keeps open at once. It sits on the listening
 * channel, where each read is a newly accepted child channel. A child under the limit is counted,
 * passed on, and unregistered when it closes; a child over the limit is reset at once. Drops are
 * tallied and reported in at most one warning per second.
 */
package com.huawei.raft.server.handler;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOption;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 功能描述
 * 连接数限制Handler
 */
@ChannelHandler.Sharable
public final class ConnectionLimitHandler extends ChannelInboundHandlerAdapter {
    private static final Logger LOG = LoggerFactory.getLogger(ConnectionLimitHandler.class);

    private final int maxConnectionNum;
    private final AtomicLong connectionsNum = new AtomicLong(0);
    private final LongAdder droppedConnectionsNum = new LongAdder();
    private final AtomicBoolean loggingScheduled = new AtomicBoolean(false);
    private final Set<Channel> childChannels = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public ConnectionLimitHandler(int maxConnectionNums) {
        this.maxConnectionNum = maxConnectionNums;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        final Channel channel = (Channel) msg;
        long conn = connectionsNum.incrementAndGet();
        // The count goes up first and is undone on refusal, so it stays exact when accepts run
        // concurrently. With a limit of 2, a third connection sees 3, is decremented back to 2 and
        // is closed. The conn > 0 test also refuses the connection if the counter has wrapped
        // negative.
        if (conn > 0 && conn <= maxConnectionNum) {
            childChannels.add(channel);

            channel.closeFuture().addListener(future1 -> {
                childChannels.remove(channel);
                connectionsNum.decrementAndGet();
            });
            super.channelRead(ctx, msg);
        } else {
            connectionsNum.decrementAndGet();
            // A zero linger time makes the forced close send a reset rather than a graceful
            // shutdown.
            channel.config().setOption(ChannelOption.SO_LINGER, 0);
            channel.unsafe().closeForcibly();
            // 统计连接丢弃数
            droppedConnectionsNum.increment();

            // 下一次打印dropped的连接数
            if (loggingScheduled.compareAndSet(false, true)) {
                // Only the first drop in a quiet period schedules the report; later drops just add
                // to the tally until the report runs and clears the flag.
                ctx.executor().schedule(this::writeNumDroppedConnectionsLog, 1, TimeUnit.SECONDS);
            }
        }
    }

    private void writeNumDroppedConnectionsLog() {
        final long dropped = droppedConnectionsNum.sumThenReset();
        if (dropped > 0) {
            LOG.warn("Dropped {} connection(s) to limit the number of open connections to {}", dropped, maxConnectionNum);
        }
        loggingScheduled.set(false);
    }
}
