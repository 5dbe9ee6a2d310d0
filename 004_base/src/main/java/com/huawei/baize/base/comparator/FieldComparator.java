/*
 * Orders objects by the value of one declared field, read by reflection, and passes ties to
 * CompareUtils on the whole objects. The Field is transient, so serialization writes its declaring
 * class and name, and deserialization looks the field up again.
 */
package com.huawei.baize.base.comparator;

import com.huawei.baize.base.reflect.BeanReflectUtils;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.security.PrivilegedActionException;
import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FieldComparator<T> implements Comparator<T>, Serializable {
    private static final Logger log = LoggerFactory.getLogger(FieldComparator.class);

    private static final long serialVersionUID = 1125096549523521587L;

    private transient Field field;

    /**
     * Looks up only fields declared on the given class itself, not inherited ones. An unknown name
     * fails here with NoSuchFieldException.
     */
    public FieldComparator(Class<T> cla, String fieldName) throws NoSuchFieldException {
        field = cla.getDeclaredField(fieldName);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // The order matters: readObject reads the class first and then the name, right after the
        // default fields.
        out.writeObject(field.getDeclaringClass());
        out.writeUTF(field.getName());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        Class<?> cla = (Class<?>) in.readObject();
        String fieldName = in.readUTF();
        try {
            field = cla.getDeclaredField(fieldName);
        } catch (NoSuchFieldException e) {
            // Rewraps the lookup failure so that deserialization reports it as an invalid stream,
            // which is an IOException.
            throw new InvalidObjectException(e.getMessage());
        }
    }

    @Override
    public int compare(T o1, T o2) {
        // Nulls sort before any non-null object, and two nulls are equal.
        if (o1 == null && o2 == null) {
            return 0;
        }
        if (null == o1) {
            return -1;
        }
        if (null == o2) {
            return 1;
        }
        if (o1.equals(o2)) {
            return 0;
        }

        Comparable<Object> v1 = null;
        Comparable<Object> v2 = null;
        try {
            v1 = (Comparable<Object>) BeanReflectUtils.getFieldValue(o1, field);
            v2 = (Comparable<Object>) BeanReflectUtils.getFieldValue(o2, field);
        } catch (IllegalAccessException | PrivilegedActionException e) {
            // On a reflection failure the error is logged and both values stay null, so the
            // comparison goes on with null field values.
            log.error(e.getMessage(), e);
        }

        return compare(o1, o2, v1, v2);
    }

    private int compare(T o1, T o2, Comparable<Object> fieldValue1, Comparable<Object> fieldValue2) {
        int result = CompareUtils.compare(fieldValue1, fieldValue2);
        if (0 == result) {
            result = CompareUtils.compare(o1, o2, false);
        }
        return result;
    }
}
