package com.huawei.baize.avauger.base;

import java.util.Objects;

/**
 * Defines utils for exception.
 */
public final class Throwables {
    private Throwables() {
    }

    /**
     * Throw original throwable if it is Error or RunTimeException.
     * @param throwable throwable
     */
    public static void throwIfUnchecked(Throwable throwable) {
        // Null throws NullPointerException. A checked throwable passes through and the method
        // returns normally.
        Objects.requireNonNull(throwable);
        if (throwable instanceof Error) {
            throw (Error) throwable;
        }
        if (throwable instanceof RuntimeException) {
            throw (RuntimeException) throwable;
        }
    }

    /**
     * Get root cause of this exception, would throw IllegalArgumentException on cyclic links.
     * @param throwable throwable
     * @return Throwable
     */
    public static Throwable getRootCause(Throwable throwable) {
        // The fast pointer moves one cause per pass and the slow one every second pass; meeting
        // again means the cause chain loops. With no cause the input itself is returned, and null
        // input throws.
        Throwable curThrowable = throwable;
        Throwable slowThrowable = throwable;
        Throwable fastThrowable = curThrowable.getCause();
        boolean slowPointer = false;
        while (fastThrowable != null) {
            curThrowable = fastThrowable;
            if (fastThrowable.equals(slowThrowable)) {
                throw new IllegalArgumentException("cyclic links exist in the exception.", curThrowable);
            }
            if (slowPointer) {
                slowThrowable = slowThrowable.getCause();
            }
            fastThrowable = curThrowable.getCause();
            slowPointer = !slowPointer;
        }
        return curThrowable;
    }
}
