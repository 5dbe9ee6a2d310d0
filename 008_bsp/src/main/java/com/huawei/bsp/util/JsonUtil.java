/*
 * Renders any object as JSON-style text by reflection, and parses JSON text into Java objects with
 * a shared Jackson ObjectMapper. Each format call creates a fresh builder, compact or
 * tab-indented, and hands it a StringBuilder. The builder walks each object's non-static declared
 * fields from its runtime class up to, but not including, Object, and sends each value by type to
 * arrays, strings, enums, maps, iterables or a nested object. Punctuation goes through small
 * overridable hooks, so the indented subclass only adds newlines, tabs and spaces around them. The
 * parse methods log failures and return null instead of throwing.
 */
package com.huawei.bsp.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Use for format the given object to a json style.
 */
public final class JsonUtil {
    /**
     * Used only by the two parse methods to report failures.
     */
    private static final OssLog LOGGER = OssLogFactory.getLogger(JsonUtil.class);

    /**
     * Shared by both parse methods. Because it is a public static field, any change made to it
     * through this field affects both.
     */
    public static final ObjectMapper SIMPLE_OBJECT_MAPPER = new ObjectMapper();

    private JsonUtil() {
        // nothing
    }

    /**
     * Format object like <code>Object.toString()</code>.
     *
     * @param sourceObj source object
     * @return json style string
     * @throws IllegalAccessException Exception when format field
     */
    public static String formatObject(Object sourceObj) throws IllegalAccessException {
        // Compact form: an object with fields int a = 1 and String b = "x" yields {"a":1,"b":"x"}.
        // Field order follows getDeclaredFields, which the platform does not guarantee. The source
        // object itself is always formatted field by field; type dispatch applies only to field
        // values, map keys and values, and elements.
        return formatObject(new StringBuilder(), sourceObj).toString();
    }

    /**
     * Format object like <code>Object.toString()</code>.
     *
     * @param sb        source string builder
     * @param sourceObj source object
     * @return source string builder
     * @throws IllegalAccessException Exception when format field
     */
    public static StringBuilder formatObject(StringBuilder sb, Object sourceObj) throws IllegalAccessException {
        // A new builder per call keeps the cycle-tracking set empty at the start and unshared
        // between calls. Output is appended after any existing contents of sb.
        new JsonObjectBuilder().appendObject(sb, sourceObj);
        return sb;
    }

    /**
     * Format object as indented jsonStr.
     *
     * @param sourceObj source object
     * @return jsonStr
     * @throws IllegalAccessException Exception when format field
     */
    public static String formatReadable(Object sourceObj) throws IllegalAccessException {
        return formatReadable(0, new StringBuilder(), sourceObj).toString();
    }

    /**
     * Format object as indented jsonStr.
     *
     * @param indent       initial indent used for nesting jsonStr
     * @param sourceObject source object
     * @return jsonStr
     * @throws IllegalAccessException Exception when format field
     */
    public static String formatReadable(int indent, Object sourceObject) throws IllegalAccessException {
        // indent is the starting tab depth for closing braces. Fields of the top-level object are
        // written one tab deeper.
        return formatReadable(indent, new StringBuilder(), sourceObject).toString();
    }

    /**
     * Format object as indented jsonStr.
     *
     * @param stringBuilder string builder
     * @param sourceObject  source object
     * @return string builder
     * @throws IllegalAccessException Exception when format field
     */
    public static StringBuilder formatReadable(StringBuilder stringBuilder, Object sourceObject)
            throws IllegalAccessException {
        return formatReadable(0, stringBuilder, sourceObject);
    }

    /**
     * Format object as indented jsonStr.
     *
     * @param indent initial indent used for nesting jsonStr
     * @param sb     string builder
     * @param sourceObject  source object
     * @return string builder
     * @throws IllegalAccessException Exception when format field
     */
    public static StringBuilder formatReadable(int indent, StringBuilder sb, Object sourceObject)
            throws IllegalAccessException {
        // With indent 0, the object from formatObject's example becomes "{\n\t\"a\" : 1,\n\t\"b\"
        // : \"x\"\n}\n", including a trailing newline.
        new JsonReadableBuilder(indent).appendObject(sb, sourceObject);
        return sb;
    }

    /**
     * Internal class format object json string as indented jsonStr.
     */
    private static class JsonReadableBuilder extends JsonObjectBuilder {
        /**
         * Current tab depth. Every increment in the overrides is paired with a decrement, so it
         * returns to its starting value once a call completes normally.
         */
        private int indent;

        protected JsonReadableBuilder(int indent) {
            this.indent = indent;
        }

        @Override
        protected void appendObject(StringBuilder sb, Object object, boolean internal)
                throws IllegalAccessException {
            // Only nested objects add a level; the source object starts at the given indent.
            // Inside a top-level field at depth 1, a nested object's fields end up at 3 tabs and
            // its closing brace at 2.
            if (internal) {
                indent++;
            }

            super.appendObject(sb, object, internal);

            if (internal) {
                indent--;
            }
        }

        @Override
        protected void appendFields(StringBuilder sb, boolean needSeparator, Class<?> clazz,
                                    Object object) throws IllegalAccessException {
            // Each class's fields go one level deeper, and a newline follows them. A later
            // separator or the closing brace strips or collapses that newline.
            indent++;

            super.appendFields(sb, needSeparator, clazz, object);

            indent--;
            appendNewLine(sb);
        }

        @Override
        protected void appendField(StringBuilder stringBuilder, Object object, Field field) throws IllegalAccessException {
            // Each field starts a fresh line with its tabs before the name.
            appendIndent(stringBuilder);

            super.appendField(stringBuilder, object, field);
        }

        @Override
        protected void appendMapBody(StringBuilder sb, Map<?, ?> object)
                throws IllegalAccessException {
            super.appendMapBody(sb, object);
            // Puts the last entry's newline in place so the closing brace gets its own line.
            appendNewLine(sb);
        }

        @Override
        protected void appendMapEntry(StringBuilder sb, Map.Entry<?, ?> object)
                throws IllegalAccessException {
            // Entries sit one level deeper than the map's braces.
            indent++;

            appendIndent(sb);
            super.appendMapEntry(sb, object);

            indent--;
        }

        @Override
        protected void appendColon(StringBuilder sb) {
            // Produces " : " between a name or key and its value.
            sb.append(' ');
            super.appendColon(sb);
            sb.append(' ');
        }

        @Override
        protected void appendFieldSeparator(StringBuilder sb) { // NOSONAR
            // Strips a newline left by a nested "}\n" or by a finished class's fields, so the
            // comma follows the value directly: "}\n" becomes "},\n".
            removeLastEnter(sb, false);
            super.appendFieldSeparator(sb);
            appendNewLine(sb);
        }

        @Override
        protected void appendArraySeparator(StringBuilder stringBuilder) {
            // Elements stay on one line: an int[] {1, 2} prints as "[ 1, 2 ]". The strip keeps a
            // comma right after a nested object's closing brace.
            removeLastEnter(stringBuilder, false);
            super.appendArraySeparator(stringBuilder);
            stringBuilder.append(' ');
        }

        @Override
        protected void appendLeftBrace(StringBuilder sb) {
            super.appendLeftBrace(sb);
            appendNewLine(sb);
        }

        @Override
        protected void appendRightBrace(StringBuilder stringBuilder) {
            // Only a double newline is collapsed. For an object with no fields the text "{\n\n"
            // becomes "{\n", giving "{\n}\n".
            removeLastEnter(stringBuilder, true);
            appendIndent(stringBuilder);
            super.appendRightBrace(stringBuilder);
            appendNewLine(stringBuilder);
        }

        @Override
        protected void appendLeftSquareBracket(StringBuilder sb) {
            super.appendLeftSquareBracket(sb);
            sb.append(' ');
        }

        @Override
        protected void appendRightSquareBracket(StringBuilder stringBuilder) {
            removeLastEnter(stringBuilder, false);
            // An empty array prints as "[  ]", with the spaces from both bracket overrides.
            stringBuilder.append(' ');
            super.appendRightSquareBracket(stringBuilder);
        }

        private void appendNewLine(StringBuilder strBuilder) {
            strBuilder.append('\n');
        }

        private void appendIndent(StringBuilder sb) {
            for (int i = 0; i < this.indent; i++) {
                sb.append('\t');
            }
        }

        /**
         * With doubleEnter false, one trailing newline is removed if present. With true, one is
         * removed only when the last two characters are both newlines. An empty builder is left
         * unchanged.
         */
        private void removeLastEnter(StringBuilder sb, boolean doubleEnter) {
            int len = sb.length() - 1;
            if (len >= 0 && sb.charAt(len) == '\n') {
                if (doubleEnter) {
                    if (len > 0 && sb.charAt(len - 1) == '\n') {
                        sb.setLength(len);
                    }
                } else {
                    sb.setLength(len);
                }
            }
        }
    }

    /**
     * Internal class format object as a json string.
     */
    private static class JsonObjectBuilder {
        /**
         * Matches synthetic outer-instance field names, such as this$ followed by digits.
         */
        private static final Pattern THIS_FIELD = Pattern.compile("this\\$\\d+");

        // the objects being formatted, from the source object down to the current one
        private final Set<Object> ancestors = Collections.newSetFromMap(new IdentityHashMap<>());

        protected void appendObject(StringBuilder sb, Object object) throws IllegalAccessException {
            appendObject(sb, object, false);
        }

        protected void appendObject(StringBuilder sb, Object object, boolean internal) throws IllegalAccessException {
            if (object == null) {
                sb.append("null");
                return;
            }
            // add returns false when this exact instance is already being formatted higher up the
            // current path.
            if (!ancestors.add(object)) {
                // a back reference is written like Object.toString(), not formatted again
                appendStringValue(sb, ObjectUtils.identityToString(object));
                return;
            }

            appendLeftBrace(sb);

            // Snapshot taken after the left brace. A later class in the hierarchy needs a
            // separator exactly when an earlier one has written something.
            int length = sb.length();
            Class<?> objClass = object.getClass();
            while (Object.class != objClass) {
                appendFields(sb, sb.length() > length, objClass, object);
                objClass = objClass.getSuperclass();
            }

            appendRightBrace(sb);
            // Removed after closing, so the same instance in a sibling position is formatted in
            // full again; only repeats along the current path are shortened.
            ancestors.remove(object);
        }

        protected void appendFields(StringBuilder sb, boolean needSeparator, Class<?> clazz,
                                    Object object) throws IllegalAccessException {
            Field[] declaredFields = clazz.getDeclaredFields();
            for (Field field : declaredFields) {
                // Runs setAccessible with this class's own permissions under a security manager.
                // It happens before the static check, so static fields are made accessible too.
                AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
                    field.setAccessible(true);
                    return null;
                });

                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                // Leaves out an anonymous class's reference to its enclosing instance, which has a
                // name like this$0 and the enclosing class's type. Named inner classes are not
                // covered by this check.
                if (clazz.isAnonymousClass() && field.getType() == clazz.getEnclosingClass()
                        && THIS_FIELD.matcher(field.getName()).matches()) {
                    continue;
                }

                // Skip some fields by field name.
                if ("jsonStringMemory".equals(field.getName())) {
                    continue;
                }

                // needSeparator can arrive true from an earlier class in the hierarchy; otherwise
                // the first field written turns it on.
                if (needSeparator) {
                    appendFieldSeparator(sb);
                } else {
                    needSeparator = true;
                }
                appendField(sb, object, field);
            }
        }

        protected void appendField(final StringBuilder stringBuilder, final Object object, final Field field)
                throws IllegalAccessException {
            // Field names are written unescaped; Java identifiers cannot hold quotes or
            // backslashes.
            stringBuilder.append('\"').append(field.getName()).append('\"');
            appendColon(stringBuilder);

            // Primitive field values arrive boxed, so they reach the Boolean, Number and Character
            // branches.
            appendValue(stringBuilder, field.get(object));
        }

        private void appendValue(StringBuilder sb, Object value) throws IllegalAccessException {
            // Primitive arrays are tested first because they are not Object[]. A null value fails
            // every test and reaches appendObject, which writes null.
            if (value instanceof boolean[]) {
                appendBooleanArray(sb, (boolean[]) value);
            } else if (value instanceof byte[]) {
                appendByteArray(sb, (byte[]) value);
            } else if (value instanceof char[]) {
                appendCharArray(sb, (char[]) value);
            } else if (value instanceof double[]) {
                appendDoubleArray(sb, (double[]) value);
            } else if (value instanceof float[]) {
                appendFloatArray(sb, (float[]) value);
            } else if (value instanceof int[]) {
                appendIntArray(sb, (int[]) value);
            } else if (value instanceof long[]) {
                appendLongArray(sb, (long[]) value);
            } else if (value instanceof short[]) {
                appendShortArray(sb, (short[]) value);
            } else {
                appendOtherValue(sb, value);
            }
        }

        private void appendOtherValue(StringBuilder sb, Object value) throws IllegalAccessException {
            // The order decides overlaps: a type that is both a Map and an Iterable is written as
            // a map. Anything unmatched is formatted as a nested object with internal set.
            if (value instanceof Object[]) {
                appendObjectArray(sb, (Object[]) value);
            } else if (value instanceof Boolean || value instanceof Number) {
                sb.append(value);
            } else if (value instanceof Character) {
                // A Character is wrapped in single quotes, for example 'c'.
                sb.append('\'').append(value).append('\'');
            } else if (value instanceof String) {
                appendStringValue(sb, (String) value);
            } else if (value instanceof Enum) {
                sb.append('\"').append(((Enum<?>) value).name()).append('\"');
            } else if (value instanceof Map) {
                appendMap(sb, (Map<?, ?>) value);
            } else if (value instanceof Iterable) {
                appendIterable(sb, (Iterable<?>) value);
            } else {
                appendObject(sb, value, true);
            }
        }

        /**
         * Escape control chars, quotes and backslashes.
         */
        private void appendStringValue(StringBuilder sb, String value) {
            sb.append('\"');

            for (char ch : value.toCharArray()) {
                switch (ch) {
                    case '\\':
                        sb.append('\\').append('\\');
                        break;
                    case '\"':
                        sb.append('\\').append('\"');
                        break;
                    case '\f':
                        sb.append('\\').append('f');
                        break;
                    case '\r':
                        sb.append('\\').append('r');
                        break;
                    case '\n':
                        sb.append('\\').append('n');
                        break;
                    case '\b':
                        sb.append('\\').append('b');
                        break;
                    case '\t':
                        sb.append('\\').append('t');
                        break;
                    default:
                        sb.append(ch);
                }
            }

            sb.append('\"');
        }

        /**
         * All the primitive-array methods share one pattern: bracket hooks around values appended
         * through StringBuilder's primitive overloads, with a separator before every element
         * except the first. Empty arrays produce just the brackets.
         */
        private void appendBooleanArray(StringBuilder stringBuilder, boolean[] array) {
            appendLeftSquareBracket(stringBuilder);
            for (int i = 0; i < array.length; i++) {
                if (i > 0) {
                    appendArraySeparator(stringBuilder);
                }
                stringBuilder.append(array[i]);
            }
            appendRightSquareBracket(stringBuilder);
        }

        private void appendByteArray(final StringBuilder stringBuilder, final byte[] array) {
            appendLeftSquareBracket(stringBuilder);
            for (int i = 0; i < array.length; i++) {
                if (i > 0) {
                    appendArraySeparator(stringBuilder);
                }
                stringBuilder.append(array[i]);
            }
            appendRightSquareBracket(stringBuilder);
        }

        private void appendCharArray(final StringBuilder stringBuilder, final char[] array) {
            appendLeftSquareBracket(stringBuilder);
            for (int i = 0; i < array.length; i++) {
                if (i > 0) {
                    appendArraySeparator(stringBuilder);
                }
                // Chars are appended raw, without quotes, so {'a','b'} prints as [a,b] in compact
                // form.
                stringBuilder.append(array[i]);
            }
            appendRightSquareBracket(stringBuilder);
        }

        private void appendDoubleArray(final StringBuilder stringBuilder, final double[] array) {
            appendLeftSquareBracket(stringBuilder);
            for (int i = 0; i < array.length; i++) {
                if (i > 0) {
                    appendArraySeparator(stringBuilder);
                }
                stringBuilder.append(array[i]);
            }
            appendRightSquareBracket(stringBuilder);
        }

        private void appendFloatArray(final StringBuilder stringBuilder, final float[] array) {
            appendLeftSquareBracket(stringBuilder);
            for (int i = 0; i < array.length; i++) {
                if (i > 0) {
                    appendArraySeparator(stringBuilder);
                }
                stringBuilder.append(array[i]);
            }
            appendRightSquareBracket(stringBuilder);
        }

        private void appendIntArray(final StringBuilder stringBuilder, final int[] array) {
            appendLeftSquareBracket(stringBuilder);
            for (int i = 0; i < array.length; i++) {
                if (i > 0) {
                    appendArraySeparator(stringBuilder);
                }
                stringBuilder.append(array[i]);
            }
            appendRightSquareBracket(stringBuilder);
        }

        private void appendLongArray(final StringBuilder stringBuilder, final long[] array) {
            appendLeftSquareBracket(stringBuilder);
            for (int i = 0; i < array.length; i++) {
                if (i > 0) {
                    appendArraySeparator(stringBuilder);
                }
                stringBuilder.append(array[i]);
            }
            appendRightSquareBracket(stringBuilder);
        }

        private void appendShortArray(final StringBuilder stringBuilder, final short[] array) {
            appendLeftSquareBracket(stringBuilder);
            for (int i = 0; i < array.length; i++) {
                if (i > 0) {
                    appendArraySeparator(stringBuilder);
                }
                stringBuilder.append(array[i]);
            }
            appendRightSquareBracket(stringBuilder);
        }

        /**
         * Elements go back through appendValue, so nested arrays, strings, objects and null
         * elements are all handled.
         */
        private void appendObjectArray(StringBuilder stringBuilder, Object[] collection)
                throws IllegalAccessException {
            appendLeftSquareBracket(stringBuilder);
            for (int i = 0; i < collection.length; i++) {
                if (i > 0) {
                    appendArraySeparator(stringBuilder);
                }
                appendValue(stringBuilder, collection[i]);
            }
            appendRightSquareBracket(stringBuilder);
        }

        private void appendMap(StringBuilder sb, Map<?, ?> object) throws IllegalAccessException {
            appendLeftBrace(sb);

            // An empty map skips the body so the indented subclass adds no body newline. Compact
            // output is {}; indented output at indent 0 is "{\n}\n".
            if (!object.isEmpty()) {
                appendMapBody(sb, object);
            }

            appendRightBrace(sb);
        }

        protected void appendMapBody(StringBuilder sb, Map<?, ?> object)
                throws IllegalAccessException {
            // Every entry writes at least its key, even "null", so growth past the snapshot shows
            // that an earlier entry exists.
            int length = sb.length();
            for (Map.Entry<?, ?> entry : object.entrySet()) {
                if (sb.length() > length) {
                    appendFieldSeparator(sb);
                }
                appendMapEntry(sb, entry);
            }
        }

        protected void appendMapEntry(StringBuilder sb, Map.Entry<?, ?> object)
                throws IllegalAccessException {
            // Keys go through the same dispatch as values, so a String key is quoted and an object
            // key is formatted in full.
            appendValue(sb, object.getKey());
            appendColon(sb);
            appendValue(sb, object.getValue());
        }

        private void appendIterable(StringBuilder sb, Iterable<?> object)
                throws IllegalAccessException {
            appendLeftSquareBracket(sb);

            Iterator<?> iterator = object.iterator();
            // iterator() is called once for this emptiness check and again by the loop, so the
            // Iterable must support iterating more than once.
            if (iterator.hasNext()) {
                int length = sb.length();
                for (Object value : object) {
                    // Every element writes at least "null", so growth reliably signals that a
                    // separator is needed.
                    if (sb.length() > length) {
                        appendArraySeparator(sb);
                    }
                    appendValue(sb, value);
                }
            }

            appendRightSquareBracket(sb);
        }

        /**
         * These hooks emit the compact punctuation; the indented builder wraps each one with
         * whitespace.
         */
        protected void appendColon(StringBuilder stringBuilder) {
            stringBuilder.append(':');
        }

        protected void appendFieldSeparator(StringBuilder stringBuilder) {
            stringBuilder.append(',');
        }

        protected void appendArraySeparator(StringBuilder stringBuilder) {
            stringBuilder.append(',');
        }

        protected void appendLeftBrace(StringBuilder stringBuilder) {
            stringBuilder.append('{');
        }

        protected void appendRightBrace(StringBuilder stringBuilder) {
            stringBuilder.append('}');
        }

        protected void appendLeftSquareBracket(StringBuilder stringBuilder) {
            stringBuilder.append('[');
        }

        protected void appendRightSquareBracket(StringBuilder stringBuilder) {
            stringBuilder.append(']');
        }
    }

    public static <T> T parseJsonToJava(String body, Class<T> clazz) {
        try {
            // JsonProcessingException subclasses IOException, so malformed JSON and mapping
            // failures both end in the catch.
            return SIMPLE_OBJECT_MAPPER.readValue(body, clazz);
        } catch (IOException e) {
            // The whole body is logged and the exception is dropped; callers must check for null.
            LOGGER.error("read " + body + "fail!");
            return null;
        }
    }

    public static <T> List<T> parseJsonToJavaList(String body, Class<T> clazz) {
        try {
            // Building the type as ArrayList of clazz makes Jackson convert each element into
            // clazz instead of a generic map. For example, "[{...},{...}]" with a bean class
            // yields a two-element list of that class.
            return SIMPLE_OBJECT_MAPPER.readValue(body, SIMPLE_OBJECT_MAPPER.getTypeFactory().constructParametricType(ArrayList.class, clazz));
        } catch (IOException e) {
            // Returns null on failure, as parseJsonToJava does.
            LOGGER.error("convert " + body + "fail!");
            return null;
        }
    }
}
