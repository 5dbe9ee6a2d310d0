/*
 * Answers a vote request. The node's current role decides whether to grant the vote, and the
 * result goes back with the local instance id. The connection is then closed, so each connection
 * carries a single vote exchange.
 */
package com.huawei.raft.server.handler;

import com.huawei.raft.RaftManager;
import com.huawei.raft.bean.message.request.VoteRequest;
import com.huawei.raft.bean.message.response.VoteResponse;
import com.huawei.raft.server.context.LocalContext;

import io.netty.channel.ChannelHandlerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 功能描述
 * 用于响应: 选票入站的ServerHandler
 */
public class VoteRequestHandler extends BaseMsgInboundHandler<VoteRequest> {
    private static final Logger LOGGER = LoggerFactory.getLogger(VoteRequestHandler.class);

    private final LocalContext localContext = RaftManager.INSTANCE.loadLocalContext();

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, VoteRequest voteRequest) {
        LOGGER.info("receive voteRequest from [{}], msgId:[{}], local state:[{}]",
                voteRequest.getSenderInstanceId(), voteRequest.getMsgId(), localContext.getState().get());

        Boolean isVotedSuccess = localContext.findLocalRoleAffairs().receiveVoteRequestHandle(voteRequest);
        checkWritableAndWrite(ctx, new VoteResponse(localContext.getLocalInstanceId(), isVotedSuccess));
        // The message says "trying" because the reply is skipped if the channel was not writable,
        // and even a sent write completes asynchronously.
        LOGGER.info("trying to send voteResponse to [{}] with result [{}]",
                voteRequest.getSenderInstanceId(), isVotedSuccess);
        ctx.close();
    }
}
