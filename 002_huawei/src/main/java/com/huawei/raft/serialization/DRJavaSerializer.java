/*
 * Converts objects to bytes with standard Java serialization and back for exchange with raft
 * peers, applying the class filter when decoding. Both methods log failures and return a fallback
 * (an empty array or null) instead of throwing.
 */
package com.huawei.raft.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DRJavaSerializer {
    private static final Logger LOGGER = LoggerFactory.getLogger(DRJavaSerializer.class);

    // only the raft messages and the JDK types their fields hold are read back from a peer's bytes
    private static final ObjectInputFilter MESSAGE_FILTER = ObjectInputFilter.Config.createFilter(
            "com.huawei.raft.**;com.huawei.controller.**;java.lang.*;java.util.**;!*");

    /**
     * If writing throws an IOException the result is an empty array, and decodeObj turns that into
     * null because it cannot read a stream header.
     */
    public static byte[] encodeObj(Object data) {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
                oos.writeObject(data);
                return bos.toByteArray();
            }
        } catch (IOException e) {
            LOGGER.error("encode java message failed. message type: {}", data.getClass().getSimpleName());
            return new byte[]{};
        }
    }

    public static Object decodeObj(byte[] data) {
        try (ByteArrayInputStream bis = new ByteArrayInputStream(data)) {
            try (ObjectInputStream ois = new ObjectInputStream(bis)) {
                // The filter must be set before readObject. A class it rejects raises
                // InvalidClassException, an IOException, so the caller gets null.
                ois.setObjectInputFilter(MESSAGE_FILTER);
                return ois.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            LOGGER.error("decode java message failed.");
            return null;
        }
    }
}
