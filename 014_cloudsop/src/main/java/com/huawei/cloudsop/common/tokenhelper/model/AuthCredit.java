/*
 * Jackson data holder for a resource id and an access id. The annotated fields and setters let
 * both values be read from JSON and written to it.
 */
package com.huawei.cloudsop.common.tokenhelper.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AuthCredit {

    /**
     * res id
     */
    @JsonProperty
    private String resId;

    /**
     * access id
     */
    @JsonProperty
    private String accessId;

    public String getResId() {
        return resId;
    }

    public String getAccessId() {
        return accessId;
    }

    @JsonProperty
    public void setResId(final String resId) {
        this.resId = resId;
    }

    @JsonProperty
    public void setAccessId(final String accessId) {
        this.accessId = accessId;
    }
}
