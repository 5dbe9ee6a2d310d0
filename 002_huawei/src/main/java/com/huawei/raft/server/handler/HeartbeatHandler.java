/*
 * Answers heartbeat requests. The node's current role processes each request, and a response
 * carrying the local instance id and the Boolean result is written back. The connection is left
 * open afterwards.
 */
package com.huawei.raft.server.handler;

import com.huawei.raft.RaftManager;
import com.huawei.raft.bean.message.request.HeartbeatRequest;
import com.huawei.raft.bean.message.response.HeartbeatResponse;
import com.huawei.raft.server.context.LocalContext;

import io.netty.channel.ChannelHandlerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 功能描述
 * 用于响应: Heartbeat入站的ServerHandler
 */
public class HeartbeatHandler extends BaseMsgInboundHandler<HeartbeatRequest> {
    private static final Logger LOGGER = LoggerFactory.getLogger(HeartbeatHandler.class);

    private final LocalContext localContext = RaftManager.INSTANCE.loadLocalContext();

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, HeartbeatRequest heartbeatRequest) {
        LOGGER.info("receive HeartbeatRequest from {} term: {} local state: {}",
                heartbeatRequest.getSenderInstanceId(), heartbeatRequest.getLeaderInfo().getLeaderTerm(),
                localContext.getState().get());

        // The role object is looked up for each message, so handling follows whatever role the
        // node holds at that moment.
        Boolean isVotedSuccessful = localContext.findLocalRoleAffairs().receiveHeartbeatRequestHandle(heartbeatRequest);
        checkWritableAndWrite(ctx, new HeartbeatResponse(localContext.getLocalInstanceId(), isVotedSuccessful));
    }
}
