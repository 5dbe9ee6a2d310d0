/*
 * Groups the context, application point, call method, URL, kind, object id and extra info needed
 * to begin tracing, built through the Lombok builder.
 */
package com.huawei.talc.woodpecker.model;

import com.huawei.talc.api.AppPoint;
import com.huawei.talc.api.TrackerContext;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * trace begin param bean
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class TrackerBeginInput {
    private TrackerContext trackerContext;

    private AppPoint appPoint;

    private String method;

    private String url;

    private String kind;

    private String objectId;

    private ExtInfo extInfo;
}
