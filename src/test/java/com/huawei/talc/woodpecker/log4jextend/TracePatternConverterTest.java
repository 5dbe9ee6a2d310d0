/*
 * Formats one log event with the pattern %trace %m while the trace id in Context is unset, then
 * set to 4711, then removed again.
 */
package com.huawei.talc.woodpecker.log4jextend;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.talc.woodpecker.model.Context;

import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.message.SimpleMessage;
import org.junit.jupiter.api.Test;

/**
 * The %trace converter, found as a log4j2 plugin, prints the current trace id.
 */
class TracePatternConverterTest {
    @Test
    void tracePatternPrintsTheCurrentTraceId() {
        PatternLayout layout = PatternLayout.newBuilder().withPattern("%trace %m").build();
        Log4jLogEvent event = Log4jLogEvent.newBuilder().setMessage(new SimpleMessage("hello")).build();
        // The same event is formatted each time, so the changing prefix comes only from Context.
        // It is [0] with no trace id, the id in brackets once one is set, and [0] again after
        // removeAll.
        assertEquals("[0] hello", layout.toSerializable(event));
        Context.addTraceID("4711");
        assertEquals("[4711] hello", layout.toSerializable(event));
        Context.removeAll();
        assertEquals("[0] hello", layout.toSerializable(event));
    }
}
