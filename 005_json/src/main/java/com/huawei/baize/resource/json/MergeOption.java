package com.huawei.baize.resource.json;

/**
 * json合并选项
 */
public enum MergeOption {
    /**
     * 复杂类型(对象)递归合并
     */
    RECURSIVE,

    /**
     * 数组内容去重
     */
    ARRAY_DISTINCT
}
