/*
 * Splits the inbound byte stream into frames and turns each frame into a message object. The
 * parent LengthFieldBasedFrameDecoder finds each frame from the 4-byte payload length at offset 4.
 * That length comes after the version, serialize type and message code written by DRMsgEncoder.
 * The rest of the frame is parsed here and handed to DRCustomSerializer.
 */
package com.huawei.raft.serialization;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

public class DRMsgDecoder extends LengthFieldBasedFrameDecoder {
    /**
     * 2^30 bytes (1 GiB); Netty rejects longer frames with TooLongFrameException.
     */
    private static final int MAX_OBJECT_SIZE = 1073741824;
    private static final int LENGTH_FIELD_OFFSET = 4;
    private static final int LENGTH_FIELD_LENGTH = 4;
    private static final int LENGTH_ADJUSTMENT = 0;
    /**
     * Drops the version byte, so the version is never checked.
     */
    private static final int INITIAL_BYTES_TO_STRIP = 1;
    public DRMsgDecoder() {
        // Example: a 10-byte payload has 10 in its length field, so the parent takes 0 + 4 + 4 +
        // 10 = 18 bytes and strips 1, leaving 17.
        super(MAX_OBJECT_SIZE, LENGTH_FIELD_OFFSET, LENGTH_FIELD_LENGTH, LENGTH_ADJUSTMENT, INITIAL_BYTES_TO_STRIP);
    }

    @Override
    protected Object decode(ChannelHandlerContext ctx, ByteBuf in) throws Exception {
        ByteBuf frame = null;
        try {
            frame = (ByteBuf) super.decode(ctx, in);
            // Null means the whole frame has not arrived yet; the parent keeps the bytes buffered.
            if (frame == null) {
                return null;
            }

            // frame layout after the stripped version byte: serialize type, message type, length, data
            byte serializeType = frame.readByte();
            short type = frame.readShort();
            final int length = frame.readInt();
            // An empty payload yields no message, so nothing is passed on.
            if (length <= 0) {
                return null;
            }

            byte[] data = new byte[length];
            frame.readBytes(data, 0, length);
            return DRCustomSerializer.getInstance().decode(serializeType, type, data);
        } finally {
            if (frame != null) {
                // Released on every path, including exceptions; the payload has already been
                // copied into data.
                frame.release();
            }
        }
    }
}
