package com.huawei.talc.woodpecker.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * trace context handed from a thread to its sub thread
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ThreadExchangeInfo {
    private String isSampling;

    private String referenceId;

    private String parentId;

    private String solutionVersion;

    private String relatedId;

    private String operationId;
}
