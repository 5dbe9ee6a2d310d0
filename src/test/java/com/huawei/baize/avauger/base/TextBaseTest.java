/*
 * Checks the text utilities against fixed inputs. CaseFormat converts between naming styles and
 * turns null into "". Joiner joins lists, maps and iterators. Stopwatch freezes its elapsed time
 * once stopped. Throwables finds the root cause of a chain and rethrows only unchecked exceptions.
 */
package com.huawei.baize.avauger.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TextBaseTest {
    @Test
    void caseFormatConversions() {
        // The words are split at each capital letter and rejoined in lower case with underscores.
        assertEquals("hello_world_foo", CaseFormat.LOWER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE, "helloWorldFoo"));
        assertEquals("HelloWorld", CaseFormat.LOWER_HYPHEN.to(CaseFormat.UPPER_CAMEL, "hello-world"));
        assertEquals("helloWorld", CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, "HELLO_WORLD"));
        assertEquals("HELLO_WORLD", CaseFormat.LOWER_SPACE.to(CaseFormat.UPPER_UNDERSCORE, "hello world"));
        assertEquals("hello-world", CaseFormat.UPPER_CAMEL.to(CaseFormat.LOWER_HYPHEN, "HelloWorld"));
        // A null input converts to an empty string rather than throwing.
        assertEquals("", CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_CAMEL, null));
    }

    @Test
    void joinerStopwatchAndThrowables() throws Exception {
        assertEquals("a, b", Joiner.on(", ").join(List.of("a", "b")));
        Map<String, Integer> map = new LinkedHashMap<>();
        map.put("k1", 1);
        map.put("k2", 2);
        // The LinkedHashMap keeps k1 before k2, so the output order is fixed.
        assertEquals("k1=1&k2=2", Joiner.on('&').withKeyValueSeparator('=').join(map));
        assertEquals("1-2", Joiner.on("-").appendTo(new StringBuilder(), List.of(1, 2).iterator()).toString());

        Stopwatch stopwatch = Stopwatch.createStarted();
        Thread.sleep(20);
        stopwatch.stop();
        long elapsed = stopwatch.elapsed(TimeUnit.MILLISECONDS);
        assertTrue(elapsed >= 20, "elapsed " + elapsed);
        // After stop the elapsed time is frozen, so a second read in another unit agrees exactly.
        assertEquals(elapsed, stopwatch.elapsed().toMillis());
        // Stopping a watch that is already stopped throws IllegalStateException.
        assertThrows(IllegalStateException.class, stopwatch::stop);

        IOException root = new IOException("root");
        // The chain is walked to its deepest cause: RuntimeException → IllegalStateException →
        // root.
        assertSame(root, Throwables.getRootCause(new RuntimeException(new IllegalStateException(root))));
        IllegalStateException unchecked = new IllegalStateException();
        // The same unchecked instance is rethrown, not a wrapper.
        assertSame(unchecked, assertThrows(IllegalStateException.class, () -> Throwables.throwIfUnchecked(unchecked)));
        // A checked exception is left alone and the call returns normally.
        Throwables.throwIfUnchecked(root);
    }
}
