/*
 * A key-value pair attached to a span, with a type string describing the value. All three fields
 * are plain strings with no checks.
 */
package com.huawei.talc.bean;

/**
 * Span附加的键值信息
 */
public class BinaryAnnotation {
    private String key;
    private String value;
    private String annotationType;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getAnnotationType() {
        return annotationType;
    }

    public void setAnnotationType(String annotationType) {
        this.annotationType = annotationType;
    }
}
