/*
 * Builds strings from sequences and maps using a fixed separator. A Joiner holds the separator
 * that join and appendTo put between elements. withKeyValueSeparator creates an inner MapJoiner,
 * which uses the same separator between entries and its own separator between each key and value.
 */
package com.huawei.baize.avauger.base;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Joiner
 */
public final class Joiner {
    private final String separator;

    private Joiner(String separator) {
        this.separator = separator;
    }

    /**
     * Join on
     * @param separator String
     * @return Joiner
     */
    public static Joiner on(String separator) {
        // A null separator fails here, when the Joiner is created, rather than later at join time.
        Objects.requireNonNull(separator);
        return new Joiner(separator);
    }

    /**
     * Join on
     * @param separator char
     * @return Joiner
     */
    public static Joiner on(Character separator) {
        Objects.requireNonNull(separator);
        return new Joiner(String.valueOf(separator));
    }

    /**
     * Join
     * @param parts Iterable<? extends CharSequence>
     * @return String
     */
    public String join(Iterable<? extends CharSequence> parts) {
        // Delegates to String.join, so an empty Iterable gives "" and null elements come out as
        // "null".
        return String.join(separator, parts);
    }

    /**
     * With key value separator
     * @param keyValueSeparator char
     * @return MapJoiner
     */
    public MapJoiner withKeyValueSeparator(char keyValueSeparator) {
        Objects.requireNonNull(separator);
        // MapJoiner is an inner class, so it reads this Joiner's separator when it joins entries.
        return new MapJoiner(String.valueOf(keyValueSeparator));
    }

    /**
     * With key value separator
     * @param keyValueSeparator String
     * @return MapJoiner
     */
    public MapJoiner withKeyValueSeparator(String keyValueSeparator) {
        Objects.requireNonNull(separator);
        return new MapJoiner(keyValueSeparator);
    }

    /**
     * append to
     * @param appendable A
     * @param iterator Iterator
     * @param <A> extends Appendable
     * @return A
     * @throws IOException IOException
     */
    public <A extends Appendable> A appendTo(A appendable, Iterator<? extends Object> iterator) throws IOException {
        Objects.requireNonNull(appendable);
        // An empty iterator leaves the appendable untouched. Otherwise the separator goes before
        // every element except the first, so "a", "b", "c" with "," appends "a,b,c".
        if (!iterator.hasNext()) {
            return appendable;
        }
        appendable.append(toString(iterator.next()));
        while (iterator.hasNext()) {
            appendable.append(separator);
            appendable.append(toString(iterator.next()));
        }
        return appendable;
    }

    /**
     * Unlike join, this rejects null parts with NullPointerException; CharSequence values pass
     * through and other values use toString.
     */
    CharSequence toString(Object part) {
        Objects.requireNonNull(part);
        return part instanceof CharSequence
            ? (CharSequence) part
            : part.toString();
    }

    /**
     * MapJoiner
     */
    public final class MapJoiner {
        private final String keyValueSeparator;

        private MapJoiner(String keyValueSeparator) {
            this.keyValueSeparator = keyValueSeparator;
        }

        /**
         * map join
         * @param map Map
         * @return String
         */
        public String join(Map<?, ?> map) {
            Objects.requireNonNull(separator);
            // Every key and value is checked before any text is built, so a null anywhere throws
            // and no partial result is produced.
            checkMapKeyValueNotNull(map);
            List<String> tempList = appendKeyValueSeparator(map);
            return String.join(Joiner.this.separator, tempList);
        }

        private <K, V> void checkMapKeyValueNotNull(Map<K, V> map) {
            Objects.requireNonNull(map);
            for (Map.Entry<K, V> entry : map.entrySet()) {
                Objects.requireNonNull(entry.getKey());
                Objects.requireNonNull(entry.getValue());
            }
        }

        /**
         * Each entry becomes key, key-value separator, value, in the map's iteration order:
         * on(",").withKeyValueSeparator('=') turns a map iterating a→1 then b→2 into "a=1,b=2".
         */
        private List<String> appendKeyValueSeparator(Map<?, ?> map) {
            List<String> tempList = new ArrayList<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                CharSequence key = toString(entry.getKey());
                CharSequence value = toString(entry.getValue());
                tempList.add(key + keyValueSeparator + value);
            }
            return tempList;
        }

        /**
         * Needs no null check because join has already validated every key and value.
         */
        private CharSequence toString(Object part) {
            return part instanceof CharSequence
                ? (CharSequence) part
                : part.toString();
        }
    }
}
