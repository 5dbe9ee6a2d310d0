/*
 * Pair of trace id and span id naming a referenced span. Lombok supplies the builder, a
 * package-private all-args constructor, and equals, hashCode and toString over both fields.
 */
package com.huawei.talc.woodpecker.model;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Reference TRACEID
 *
 */
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@EqualsAndHashCode
@ToString
public class RefTraceId {

    private String traceId;

    private String spanId;

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(final String traceId) {
        this.traceId = traceId;
    }

    public String getSpanId() {
        return spanId;
    }

    public void setSpanId(final String spanId) {
        this.spanId = spanId;
    }
}
