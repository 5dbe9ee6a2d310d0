/*
 * Immutable record of one pending watch: the request, the future its caller blocks on, the failure
 * deadline and the client channel. DataHandleServiceImpl builds one per START_WATCH request and
 * stores it under the request's WatchInfo. The waiting thread returns whatever response the future
 * is completed with.
 */
package com.huawei.raft.server.core.service.bean;

import com.huawei.controller.dr.core.raft.bean.message.RaftRequest;
import com.huawei.raft.bean.message.response.RaftResponse;

import io.netty.channel.ChannelHandlerContext;

import java.util.concurrent.CompletableFuture;

/**
 * description: watch future item
 *
 **/
public class WatchFutureItem {
    private final RaftRequest raftRequest;

    private final CompletableFuture<RaftResponse> singleWatchFuture;

    /**
     * Absolute wall-clock deadline in milliseconds: the current time plus the configured fail
     * interval. For example, 10000 plus 5000 gives 15000.
     */
    private final long watchFailDate;

    private final ChannelHandlerContext ctx;

    public RaftRequest getRaftRequest() {
        return raftRequest;
    }

    public CompletableFuture<RaftResponse> getSingleWatchFuture() {
        return singleWatchFuture;
    }

    public long getWatchFailDate() {
        return watchFailDate;
    }

    public ChannelHandlerContext getCtx() {
        return ctx;
    }

    public WatchFutureItem(RaftRequest raftRequest, CompletableFuture<RaftResponse> singleWatchFuture,
        long watchFailDate, ChannelHandlerContext ctx) {
        this.raftRequest = raftRequest;
        this.singleWatchFuture = singleWatchFuture;
        this.watchFailDate = watchFailDate;
        this.ctx = ctx;
    }
}
