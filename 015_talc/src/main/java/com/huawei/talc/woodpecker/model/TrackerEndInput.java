/*
 * Lombok data bean carrying an HTTP code, an id, an ExtInfo and two string fields, built through
 * the builder or either generated constructor.
 */
package com.huawei.talc.woodpecker.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * trace end param bean
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class TrackerEndInput {
    private int httpCode;

    private String id;

    private ExtInfo extInfo;

    private String isEnableTrace;

    private String reqResult;
}
