/*
 * Bean exposing method, span id, ext info, middleware type and isEnableTrace through getters,
 * passed to Tracker.end. Because the constructor is package-private, code outside the package
 * builds it through WoodpeckerAdd.builder().
 */
package com.huawei.talc.bean;

import com.huawei.talc.constant.MiddlewareType;
import com.huawei.talc.woodpecker.model.ExtInfo;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
public class WoodpeckerAdd {
    @Getter
    String method;
    @Getter
    String spanId;
    @Getter
    ExtInfo extInfo;
    @Getter
    MiddlewareType middlewareType;

    @Getter
    String isEnableTrace;
}
