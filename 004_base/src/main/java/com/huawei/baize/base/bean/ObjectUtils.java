/*
 * Deep-copies an object by writing it with Java object serialization into an in-memory byte buffer
 * and reading a new object graph back from those bytes.
 */
package com.huawei.baize.base.bean;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Objects;

/**
 * @desc ObjectUtils
 *
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * deepClone
     * @param object object
     * @return clone
     * @throws IOException IOException
     * @throws ClassNotFoundException ClassNotFoundException
     */
    public static Object clone(Object object) throws IOException, ClassNotFoundException {
        // A null argument is rejected here with a NullPointerException instead of being written as
        // a null reference.
        Objects.requireNonNull(object);
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(baos);
        ) {
            // Every object reachable from the argument must be serializable, or this throws
            // NotSerializableException.
            oos.writeObject(object);
            try (ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
                    ObjectInputStream ois = new ObjectInputStream(bais)
            ) {
                return ois.readObject();
            }
        }
    }
}
