/*
 * Writes each outgoing DRSerializable as a frame: a version byte, a serialize-type byte and a
 * 2-byte message code, then the length and payload that DRCustomSerializer.encode adds. It keeps
 * no state, so one instance is shared across pipelines.
 */
package com.huawei.raft.serialization;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ChannelHandler.Sharable
public class DRMsgEncoder extends MessageToByteEncoder<DRSerializable> {
    private static final Logger LOGGER = LoggerFactory.getLogger(DRMsgEncoder.class);

    /**
     * DRMsgDecoder strips this byte without checking it.
     */
    private static final byte VERSION = 1;

    @Override
    public void encode(ChannelHandlerContext channelHandlerContext, DRSerializable msg, ByteBuf byteBuf)
            throws Exception {
        DRCustomSerializeMsgType serializeMsgType = DRCustomSerializer.getInstance().getSerializeMsgType(msg.getClass());
        // Unregistered classes are only logged, and no bytes are written for them.
        if (serializeMsgType == null) {
            LOGGER.error("unsupported serialize message type. [{}]", msg.getClass().getSimpleName());
            return;
        }
        byteBuf.writeByte(VERSION);
        byteBuf.writeByte(serializeMsgType.getSerializeType());
        byteBuf.writeShort(serializeMsgType.getMsgType());
        // Must follow the 4-byte header, because the decoder expects the length field at offset 4.
        DRCustomSerializer.getInstance().encode(serializeMsgType, msg, byteBuf);
    }
}
