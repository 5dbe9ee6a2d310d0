/*
 * Inheritable thread local that gives each new child thread a fresh map holding only selected
 * trace keys, not the parent's whole map. Values that are not a HashMap pass to the child
 * unchanged, by reference.
 */
package com.huawei.talc.woodpecker.model;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class InheritableThreadLocalEnhancer<T> extends InheritableThreadLocal<T> {
    /**
     * 创建子线程的时候，childValue的出参就是子线程保存的自己的本地变量值；
     * 对于HashMap只复制trace相关的字段
     *
     */
    @Override
    protected T childValue(T parentValue) {
        if (parentValue instanceof HashMap) {
            HashMap<String, Object> parentValueAfterConvert = ((HashMap<String, Object>) parentValue);
            HashMap<String, Object> childValue = new HashMap<String, Object>();
            Object parentTraceId = parentValueAfterConvert.get("x-trace-id");
            Object parentSpanId = parentValueAfterConvert.get("x-span-id");
            // Unless both the trace id and the span id are non-empty, the child starts with an
            // empty map.
            if (null != parentTraceId && !StringUtils.isEmpty(parentTraceId.toString())
                    && null != parentSpanId && !StringUtils.isEmpty(parentSpanId.toString())) {
    
                Object parentReferenceId = parentValueAfterConvert.get("x-reference-id");
                if (parentReferenceId != null && !StringUtils.isEmpty(parentReferenceId.toString())) {
                    childValue.put("x-reference-id", parentValueAfterConvert.get("x-reference-id"));
                } else {
                    // With no reference id, the trace id takes its place; for example, parent
                    // {x-trace-id:t1, x-span-id:s1} gives the child x-reference-id t1.
                    childValue.put("x-reference-id", parentValueAfterConvert.get("x-trace-id"));
                }
                childValue.put("x-trace-id", parentTraceId);
                childValue.put("x-span-id", parentValueAfterConvert.get("x-span-id"));
                // Sampling and isolation keys are copied even when absent, as null values.
                childValue.put("x-sysprops-sampling", parentValueAfterConvert.get("x-sysprops-sampling"));
                childValue.put("x-router-isolate", parentValueAfterConvert.get("x-router-isolate"));
                return (T) childValue;
            }
            return (T) childValue;
        }
        return parentValue;
    }
}
