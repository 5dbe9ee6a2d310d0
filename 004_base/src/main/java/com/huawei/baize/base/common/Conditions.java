package com.huawei.baize.base.common;

import com.huawei.baize.base.annotations.NotNull;
import com.huawei.baize.base.annotations.Nullable;
import com.huawei.baize.base.string.StringFormatUtils;

import java.util.Collection;
import java.util.function.Supplier;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Utils to check conditions.
 */
public final class Conditions {
    /**
     * Static helper holder; it cannot be instantiated.
     */
    private Conditions() {
    }

    /**
     * Checks an express, if unqualified, throws IllegalArgumentException.
     * @param express The express to check
     * @throws IllegalArgumentException If the express is unqualified.
     */
    public static void requireArgument(boolean express) {
        if (!express) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Checks an express, if unqualified, throws IllegalArgumentException.
     * @param express The express to check.
     * @param errorMessage The error message.
     * @throws IllegalArgumentException If the express is unqualified.
     */
    public static void requireArgument(boolean express, @Nullable Object errorMessage) {
        if (!express) {
            // String.valueOf turns a null message into the text "null" instead of failing.
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
    }

    /**
     * Checks an express, if unqualified, throws IllegalArgumentException.
     * @param express The express to check.
     * @param errorTemplate The message template.
     * @param errorParams The message arguments.
     * @throws IllegalArgumentException If the express is unqualified.
     */
    public static void requireArgument(boolean express, @NotNull String errorTemplate,
            Object... errorParams) {
        if (!express) {
            // The message is only formatted on failure, so passing a template costs nothing when
            // the check passes.
            throw new IllegalArgumentException(StringFormatUtils.format(errorTemplate, errorParams));
        }
    }

    /**
     * Throws a specified exception if the argument is not qualified.
     * @param expr The expression to check.
     * @param supplier The supplier which supplies a specified exception.
     * @param <T1> The specified exception.
     * @throws T1 If the expr is unqualified.
     */
    public static <T1 extends Exception> void check(boolean expr, Supplier<T1> supplier) throws T1 {
        if (!expr) {
            // The supplier is only called on failure, so the exception is never built on the
            // success path.
            throw supplier.get();
        }
    }

    /**
     * Checks whether a string is not empty(not null and has length above zero).
     * @param str The string to check.
     * @throws IllegalArgumentException If the string is empty.
     */
    public static void checkNotEmpty(String str) {
        // Empty means null or zero length; a string of only spaces passes.
        requireArgument(StringUtils.isNotEmpty(str));
    }

    /**
     * Checks whether a collection is not empty(not null and has elements above zero).
     * @param collection The collection to check.
     * @throws IllegalArgumentException If the collection is empty.
     */
    public static void checkNotEmpty(Collection<?> collection) {
        // Both a null collection and a collection with no elements fail.
        requireArgument(CollectionUtils.isNotEmpty(collection));
    }

    /**
     * Checks whether a string is not empty(not null and has length above zero).
     * @param str The string to check.
     * @param errTemplate The message template.
     * @param errParams The message arguments.
     * @throws IllegalArgumentException If the string is empty.
     */
    public static void checkNotEmpty(String str, @NotNull String errTemplate, Object... errParams) {
        requireArgument(StringUtils.isNotEmpty(str), errTemplate, errParams);
    }

    /**
     * Checks whether a collection is not empty(not null and has elements above zero).
     * @param collection The collection to check.
     * @param errTemplate The message template.
     * @param errParams The message arguments.
     * @throws IllegalArgumentException If the collection is empty.
     */
    public static void checkNotEmpty(Collection<?> collection, @NotNull String errTemplate,
            Object... errParams) {
        requireArgument(CollectionUtils.isNotEmpty(collection), errTemplate, errParams);
    }

    /**
     * Checks whether a string is not empty(not null and has length above zero).
     * @param str The string to check.
     * @param supplier The supplier which supplies the exception when check failed.
     * @param <T1> The type of the exception.
     * @throws T1 If the express check failed.
     */
    public static <T1 extends Exception> void checkNotEmpty(String str, Supplier<T1> supplier)
            throws T1 {
        // Same emptiness rule as the other string checks, but the caller chooses the exception
        // type.
        check(StringUtils.isNotEmpty(str), supplier);
    }

    /**
     * Checks whether a collection is not empty(not null and has elements above zero).
     * @param collection The collection to check.
     * @param supplier The supplier which supplies the exception when check failed.
     * @param <T1> The type of the exception.
     * @throws T1 If the express check failed.
     */
    public static <T1 extends Exception> void checkNotEmpty(Collection<?> collection, Supplier<T1> supplier)
            throws T1 {
        check(CollectionUtils.isNotEmpty(collection), supplier);
    }

    /**
     * Checks whether the express1 and express2 are mutex, if both exist, throws IllegalArgumentException.
     * @param express1 The first express.
     * @param express2 The second express.
     */
    public static void checkMutex(boolean express1, boolean express2) {
        // Only the case where both are true fails. Both false is accepted, so this is not an
        // exactly-one check.
        if (express1 && express2) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Checks whether the express1 and express2 are mutex, if both exist, throws IllegalArgumentException.
     * @param express1 The first express.
     * @param express2 The second express.
     * @param errTemplate The message template.
     * @param errParams The message arguments.
     */
    public static void checkMutex(boolean express1, boolean express2,
            @NotNull String errTemplate, Object... errParams) {
        if (express1 && express2) {
            throw new IllegalArgumentException(StringFormatUtils.format(errTemplate, errParams));
        }
    }

    /**
     * Checks whether "ifCond then expr" is true, if not, throws IllegalArgumentException.
     * @param ifCond The ifCond which judges expr whether need to check.
     * @param expr The expr to check.
     */
    public static void checkIfThen(boolean ifCond, boolean expr) {
        // Works as an implication: when ifCond is false, expr is ignored and the check passes.
        if (ifCond && !expr) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Checks whether "ifCond then expr" is true, if not, throws IllegalArgumentException.
     * @param ifCond The ifCond which judges expr whether need to check.
     * @param expr The express to check.
     * @param template The message template.
     * @param params The message arguments.
     * @throws IllegalArgumentException When the expr check failed.
     */
    public static void checkIfThen(boolean ifCond, boolean expr, @NotNull String template,
            Object... params) {
        if (ifCond && !expr) {
            throw new IllegalArgumentException(StringFormatUtils.format(template, params));
        }
    }

    /**
     * If the test is empty or all is false, throws IllegalArgumentException.
     *
     * @param conditions The tests.
     * @throws IllegalArgumentException If the test is empty or all is false.
     */
    public static void checkAtLeastOne(boolean... conditions) {
        // Stops at the first true value. With no arguments the array is empty, res stays false,
        // and the call throws.
        boolean res = false;
        for (boolean cond : conditions) {
            if (cond) {
                res = true;
                break;
            }
        }

        if (!res) {
            throw new IllegalArgumentException();
        }
    }
}
