package com.huawei.baize.base.common;

import com.huawei.baize.base.annotations.NotNull;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Uses this interface for an enum which has both a key and a value, such as
 * value-tag.
 * @param <V> The value type of the enum.
 */
public interface BiEnum<V> {
    /**
     * Returns the value.
     * @return The value.
     */
    V getValue();

    /**
     * Returns the correct enum with the specified value.
     * @param value The value.
     * @param type The enum class object.
     * @param <T> The enum type.
     * @param <V> The value type.
     * @return The correct enum.
     * @throws IllegalArgumentException If no matching enum for the value.
     */
    static <T extends Enum<T> & BiEnum<V>, V> T from(@NotNull V value, Class<T> type)
            throws IllegalArgumentException {
        // The message includes the value so the failing input shows up in the error.
        return fromSafely(value, type).orElseThrow(() ->
                new IllegalArgumentException("No matching enum for [" + value + "]."));
    }

    /**
     * Returns the correct Enum.
     * @param value The value.
     * @param type The enum class object.
     * @param supplier The exception supplier.
     * @param <T> The enum type.
     * @param <V> The value type.
     * @param <E1> The specified exception.
     * @return The correct enum.
     * @throws E1 If no matching enum for the value.
     */
    static <T extends Enum<T> & BiEnum<V>, V, E1 extends Exception> T from(@NotNull V value,
            Class<T> type, Supplier<E1> supplier) throws E1 {
        return fromSafely(value, type).orElseThrow(supplier);
    }

    /**
     * Returns the correct Enum.
     * @param value The value to find.
     * @param type The type of the enum.
     * @param defaultEnum The default value.
     * @param <T> The enum type.
     * @param <V> The value type.
     * @return The correct enum or defaultValue.
     */
    static <T extends Enum<T> & BiEnum<V>, V> T from(@NotNull V value, Class<T> type, T defaultEnum) {
        // defaultEnum is returned as given when nothing matches, and it may itself be null.
        return fromSafely(value, type).orElse(defaultEnum);
    }

    /**
     * Returns the correct Enum.
     * @param value The value to find.
     * @param type The type of the enum.
     * @param <T> The enum type.
     * @param <V> The value type.
     * @return The correct enum, if not exists, then empty.
     */
    static <T extends Enum<T> & BiEnum<V>, V> Optional<T> fromSafely(@NotNull V value, Class<T> type) {
        // Scans the constants in declaration order and returns the first match, so if two
        // constants share a value the earlier one always wins. Objects.equals lets a null value
        // match a constant whose value is null.
        for (T en : type.getEnumConstants()) {
            if (Objects.equals(en.getValue(), value)) {
                return Optional.of(en);
            }
        }
        return Optional.empty();
    }
}
