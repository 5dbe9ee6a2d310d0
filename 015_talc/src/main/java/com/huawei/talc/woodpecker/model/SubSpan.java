/*
 * One client call made inside a span. It is a Lombok bean with a builder, and unset fields stay
 * null or 0.
 */
package com.huawei.talc.woodpecker.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * client call (db, redis, rest ...) inside a span
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class SubSpan {
    private String id;

    private String cs;

    private String cr;

    private String parentSpan;

    private String url;

    private String method;

    private String kind;

    private String objectId;

    private int httpCode;

    private ExtInfo extInfo;

    private String isEnableTrace;
}
