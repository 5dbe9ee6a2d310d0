/*
 * Fills "{}" placeholders in order with arguments, rendering primitive and object arrays, nested
 * ones included, as bracketed comma-separated lists. format scans for the next "{}" from a moving
 * start index, resolving backslash escapes, and hands each argument to append, which dispatches on
 * null, plain object, primitive array or object array. Surplus placeholders stay as text and
 * surplus arguments are ignored.
 */
package com.huawei.baize.base.string;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;

public final class StringFormatUtils {
    private StringFormatUtils() {
    }
    
    private static final char LEFT_BRACE = '{';
    private static final String BRACE = "{}";
    private static final char SLASH = '\\';
    private static final int HOLDER_LEN = 2;
    
    
    public static String format(final String format, final Object... params) {
        Objects.requireNonNull(format);
        // With no arguments the format comes back untouched, escapes included, so "\{}" keeps its
        // backslash.
        if (params.length == 0) {
            return format;
        }
        StringBuilder sb = new StringBuilder();
        int start = 0;
        
        // Each pass uses one argument, except for an escaped "\{}", which decrements index so that
        // the same argument goes to the next placeholder.
        for (int index = 0; index < params.length; index++) {
            
            int cursor = format.indexOf(BRACE, start);
            if (cursor == -1) {
                // No placeholder was ever handled, so the original string is returned without
                // copying.
                if (start == 0) {
                    return format;
                }
                sb.append(format, start, format.length());
                return sb.toString();
            }
            
            // "\{}" is a literal brace; "\\{}" is a backslash followed by a placeholder
            if (isBeforeSlash(format, cursor)) {
                // A doubled backslash keeps one backslash and still fills the placeholder: "x\\{}"
                // with 5 gives start 0 and cursor 3, copies "x\" and yields "x\5".
                if (cursor > 1 && isBeforeSlash(format, cursor - 1)) {
                    sb.append(format, start, cursor - 1);
                    append(sb, params[index], new HashMap<>());
                    start = cursor + HOLDER_LEN;
                } else {
                    // A single backslash escapes the brace: "\{}" drops the backslash, writes '{'
                    // and resumes at '}', giving "{}" and keeping the argument for later.
                    index--;
                    sb.append(format, start, cursor - 1);
                    sb.append(LEFT_BRACE);
                    start = cursor + 1;
                }
            } else {
                sb.append(format, start, cursor);
                // Each top-level argument gets an empty map, so cycle tracking never spans
                // arguments.
                append(sb, params[index], new HashMap<>());
                start = cursor + HOLDER_LEN;
            }
        }
        
        sb.append(format, start, format.length());
        return sb.toString();
    }
    
    private static boolean isBeforeSlash(final String format, final int index) {
        return index > 0 && format.charAt(index - 1) == SLASH;
    }
    
    /**
     * map holds the object arrays on the current recursion path; arrays keep identity equals and
     * hashCode, so only the same instance counts as seen.
     */
    private static void append(final StringBuilder sb, final Object object, final Map<Object[], Object> map) {
        if (object == null) {
            sb.append("null");
        } else if (!object.getClass().isArray()) {
            objectAppend(sb, object);
        } else if (isBaseArray(object)) {
            arrayBaseAppends(sb, object);
        } else {
            arrayObjectAppend(sb, (Object[]) object, map);
        }
    }
    
    private static void objectAppend(final StringBuilder sb, final Object object) {
        sb.append(object);
    }
    
    /**
     * Recognises the eight primitive array types; any other array holds references and is an
     * Object[].
     */
    private static boolean isBaseArray(final Object object) {
        if (object instanceof boolean[]) {
            return true;
        }
        if (object instanceof byte[]) {
            return true;
        }
        if (object instanceof char[]) {
            return true;
        }
        if (object instanceof short[]) {
            return true;
        }
        if (object instanceof int[]) {
            return true;
        }
        if (object instanceof long[]) {
            return true;
        }
        if (object instanceof float[]) {
            return true;
        }
        return object instanceof double[];
    }
    
    private static void arrayObjectAppend(final StringBuilder sb, final Object[] objects,
            final Map<Object[], Object> map) {
        sb.append('[');
        // arrays already on the current path are printed as "..." to stop self-references
        if (!map.containsKey(objects)) {
            map.put(objects, null);
            for (int i = 0; i < objects.length; i++) {
                append(sb, objects[i], map);
                if (i != objects.length - 1) {
                    sb.append(", ");
                }
            }
            // Removing after the loop lets one array appear twice side by side, so {b, b} prints b
            // in full both times.
            map.remove(objects);
        } else {
            sb.append("...");
        }
        sb.append(']');
    }
    
    /**
     * Elements print through StringBuilder.append(Object), so {'a', 'b'} gives "[a, b]" and an
     * empty array gives "[]".
     */
    private static void arrayBaseAppend(final StringBuilder sb, final Object... objects) {
        sb.append('[');
        for (int i = 0; i < objects.length; i++) {
            sb.append(objects[i]);
            if (i != objects.length - 1) {
                sb.append(", ");
            }
        }
        sb.append(']');
    }
    
    private static void arrayBaseAppends(final StringBuilder sb, final Object object) {
        if (object instanceof boolean[]) {
            boolean[] array = (boolean[]) object;
            arrayBaseAppend(sb, (Object[]) ArrayUtils.toObject(array));
        } else if (object instanceof byte[]) {
            byte[] array = (byte[]) object;
            arrayBaseAppend(sb, (Object[]) ArrayUtils.toObject(array));
        } else if (object instanceof char[]) {
            char[] array = (char[]) object;
            arrayBaseAppend(sb, (Object[]) ArrayUtils.toObject(array));
        } else if (object instanceof short[]) {
            short[] array = (short[]) object;
            arrayBaseAppend(sb, (Object[]) ArrayUtils.toObject(array));
        } else if (object instanceof int[]) {
            int[] array = (int[]) object;
            arrayBaseAppend(sb, (Object[]) ArrayUtils.toObject(array));
        } else if (object instanceof long[]) {
            long[] array = (long[]) object;
            arrayBaseAppend(sb, (Object[]) ArrayUtils.toObject(array));
        } else if (object instanceof float[]) {
            float[] array = (float[]) object;
            arrayBaseAppend(sb, (Object[]) ArrayUtils.toObject(array));
        } else if (object instanceof double[]) {
            double[] array = (double[]) object;
            arrayBaseAppend(sb, (Object[]) ArrayUtils.toObject(array));
        }
    }
}
