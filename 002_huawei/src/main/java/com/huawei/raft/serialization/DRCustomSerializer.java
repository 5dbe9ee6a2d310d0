/*
 * Converts messages to and from the byte payload of a frame, finding the class from its wire code
 * or the code from its class. The singleton's constructor fills two static maps, one keyed by code
 * and one keyed by class, from every DRCustomSerializeMsgType constant. encode writes a 4-byte
 * length followed by the payload and throws IllegalStateException on failure. The decode methods
 * instead log and return null for unknown codes or failed decoding.
 */
package com.huawei.raft.serialization;

import io.netty.buffer.ByteBuf;

import java.util.Arrays;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DRCustomSerializer {
    private static final Logger LOGGER = LoggerFactory.getLogger(DRCustomSerializer.class);

    public static final byte SERIALIZE_TYPE_JAVA = 1;
    public static final byte SERIALIZE_TYPE_CUSTOM = 2;

    /**
     * A later registration with the same code or class replaces the earlier entry.
     */
    private static final HashMap<Short, DRCustomSerializeMsgType> CUSTOM_SERIALIZE_INDEX_MAP =
            new HashMap<>();
    private static final HashMap<Class<? extends DRSerializable>, DRCustomSerializeMsgType> CUSTOM_SERIALIZE_CLASS_MAP =
            new HashMap<>();

    /**
     * Must stay below the two map fields: static fields are set in textual order, so the
     * constructor would otherwise find the maps still null.
     */
    private static final DRCustomSerializer INSTANCE = new DRCustomSerializer();
    private DRCustomSerializer() {
        Arrays.stream(DRCustomSerializeMsgType.values()).forEach(DRCustomSerializer::registerDRMsg);
    }

    public static DRCustomSerializer getInstance() {
        return INSTANCE;
    }

    /**
     * 注册可序列化消息结构体
     * @param type
     */
    public static void registerDRMsg(DRCustomSerializeMsgType type) {
        CUSTOM_SERIALIZE_INDEX_MAP.put(type.getMsgType(), type);
        CUSTOM_SERIALIZE_CLASS_MAP.put(type.getClz(), type);
    }

    /**
     * The lookup needs the exact class; a subclass of a registered class gets null, and
     * DRMsgEncoder then skips the message.
     */
    public DRCustomSerializeMsgType getSerializeMsgType(Class<? extends DRSerializable> clz) {
        return CUSTOM_SERIALIZE_CLASS_MAP.get(clz);
    }

    public void encode(DRCustomSerializeMsgType serializeMsgType, DRSerializable msg, ByteBuf byteBuf) {
        try {
            final byte[] data;
            // Only SERIALIZE_TYPE_JAVA picks Java serialization; CUSTOM and any other value use
            // msg.encode().
            switch (serializeMsgType.getSerializeType()) {
                case SERIALIZE_TYPE_JAVA:
                    data = DRJavaSerializer.encodeObj(msg);
                    break;
                default:
                    data = msg.encode();
                    break;
            }
            // Example: a 10-byte payload writes 00 00 00 0A and then the 10 bytes. If msg.encode()
            // returns null, reading data.length throws, and that ends up as the
            // IllegalStateException below.
            byteBuf.writeInt(data.length);
            byteBuf.writeBytes(data);
        } catch (Exception e) {
            LOGGER.error("encode message failed. message type: {}", serializeMsgType.getClz().getSimpleName());
            // Unlike the decode methods, failures reach the caller, with the original exception
            // kept as the cause.
            throw new IllegalStateException("encode message failed: " + serializeMsgType.getClz().getSimpleName(), e);
        }
    }

    public Object decode(byte serializeType, short msgType, byte[] data) {
        if (serializeType == SERIALIZE_TYPE_JAVA) {
            DRCustomSerializeMsgType registered = CUSTOM_SERIALIZE_INDEX_MAP.get(msgType);
            // Java deserialization is accepted only for a code registered with the Java type;
            // every current constant is CUSTOM, so such frames yield null.
            if (registered == null || registered.getSerializeType() != SERIALIZE_TYPE_JAVA) {
                LOGGER.error("unsupported java serialize for message type: {}", msgType);
                return null;
            }
            return DRJavaSerializer.decodeObj(data);
        } else {
            // Any serialize type other than JAVA, including unknown bytes, takes the custom path.
            return decode(msgType, data);
        }
    }

    public Object decode(Short type, byte[] data) {
        if (!CUSTOM_SERIALIZE_INDEX_MAP.containsKey(type)) {
            LOGGER.error("unsupported this serialize type: {}", type);
            return null;
        }
        DRCustomSerializeMsgType msgType = CUSTOM_SERIALIZE_INDEX_MAP.get(type);
        try {
            // The class needs an accessible no-argument constructor; a failure there or in decode
            // is caught and gives null.
            DRSerializable msg = msgType.getClz().newInstance();
            msg.decode(data);
            return msg;
        } catch (Exception e) {
            LOGGER.error("decode message failed. message type: {}", msgType.getClz().getSimpleName());
            return null;
        }
    }

    public <T extends DRSerializable> T decode(byte[] data, Class<T> clz) {
        DRCustomSerializeMsgType serializeMsgType = getSerializeMsgType(clz);
        if (serializeMsgType == null) {
            LOGGER.error("unsupported this serialize class: {}", clz.getSimpleName());
            return null;
        }
        try {
            T msg = clz.newInstance();
            msg.decode(data);
            return clz.isInstance(msg) ? clz.cast(msg) : null;
        } catch (Exception e) {
            LOGGER.error("decode message failed. message class: {}", clz.getSimpleName());
            return null;
        }
    }
}
