/*
 * Log4j 2 converter for the "trace" pattern key that writes the thread's trace id as "[id]". When
 * Context has no id, it falls back to the log4j 1 MDC "trace" entry.
 */
package com.huawei.talc.woodpecker.log4jextend;

import com.huawei.talc.woodpecker.model.Context;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.MDC;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.pattern.ConverterKeys;
import org.apache.logging.log4j.core.pattern.LogEventPatternConverter;
import org.apache.logging.log4j.util.Strings;

@Plugin(name = "TracePatternConverter", category = "Converter")
@ConverterKeys( {"trace"})
public class TracePatternConverter extends LogEventPatternConverter {

    private TracePatternConverter() {
        super("trace", "trace");
    }

    private static final TracePatternConverter INSTANCE = new TracePatternConverter();

    // Options are ignored and one shared instance is returned; format keeps no state of its own.
    public static TracePatternConverter newInstance(final String[] options) {
        return INSTANCE;
    }

    @Override
    public void format(final LogEvent event, final StringBuilder toAppendTo) {
        String traceId = Context.getTraceID();
        if (Strings.isEmpty(traceId)) {
            traceId = "0";
        }
        String appendTraceId = "[" + traceId + "]";
        // A missing or empty id, or an id that is literally "0", reaches the MDC fallback.
        // Context.addTraceID stores that entry already bracketed, so it is appended as is.
        if (StringUtils.equals(appendTraceId, "[0]")) {
            final String mdcTraceId = (String) MDC.get("trace");
            appendTraceId = Strings.isEmpty(mdcTraceId) ? "[0]" : mdcTraceId;
        }
        toAppendTo.append(appendTraceId);
    }
}
