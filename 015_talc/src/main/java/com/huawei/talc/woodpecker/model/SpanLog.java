/*
 * Span log sent to the talc agent. Lombok generates accessors, equals, hashCode, toString, both
 * constructors and a builder.
 */
package com.huawei.talc.woodpecker.model;

import java.util.concurrent.CopyOnWriteArrayList;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * span log sent to the talc agent
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class SpanLog {
    private String id;

    private String traceId;

    private String parentSpan;

    private String isRootSpan;

    private ExtInfo extInfo;

    private String processId;

    private String serviceName;

    private String url;

    private String sr;

    private String ss;

    private String nodeId;

    private String productName;

    /**
     * A copy-on-write list lets sub-spans be added from other threads while the list is being
     * iterated. It is null unless assigned.
     */
    private CopyOnWriteArrayList<SubSpan> subSpan;

    private String method;

    private String referenceId;

    private String relatedId;

    private String operationId;

    private CopyOnWriteArrayList<RefTraceId> refTraceId;

    private String featureId;

    private int httpCode;

    private int traceResult;
}
