/*
 * Uses the standard Java object streams to turn one object into bytes and back. Failures are
 * logged and give an empty array on encode or null on decode, so callers must check the results.
 */
package com.huawei.raft.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DRJavaSerializer {
    private static final Logger LOGGER = LoggerFactory.getLogger(DRJavaSerializer.class);

    public static byte[] encodeObj(Object data) {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
                oos.writeObject(data);
                // The bytes are copied out inside the inner block, before the object stream is
                // closed.
                return bos.toByteArray();
            }
        } catch (IOException e) {
            LOGGER.error("encode java message failed. message type: {}", data.getClass().getSimpleName());
            // An empty result makes DRCustomSerializer write a length of 0, which DRMsgDecoder
            // treats as no message.
            return new byte[]{};
        }
    }

    public static Object decodeObj(byte[] data) {
        try (ByteArrayInputStream bis = new ByteArrayInputStream(data)) {
            try (ObjectInputStream ois = new ObjectInputStream(bis)) {
                return ois.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            // ClassNotFoundException arises when the stream names a class that is not on the
            // classpath.
            LOGGER.error("decode java message failed.");
            return null;
        }
    }
}
