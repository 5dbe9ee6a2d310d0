package com.huawei.talc.woodpecker.talc;

import com.huawei.talc.woodpecker.model.OpsStatus;
import com.huawei.talc.woodpecker.model.TrackerBeginInput;
import com.huawei.talc.woodpecker.model.TrackerEndInput;

import java.util.HashMap;

/**
 * Per-thread tracker for feature tracking points. Implementations are pooled and reused, so begin
 * and end must be paired on the same instance.
 */
public interface WoodpeckerTracker {
    /**
     * 特征埋点开始
     * @param trackerBeginInput 含有特征埋点开始所需要的所有参数
     */
    void begin(TrackerBeginInput trackerBeginInput);

    /**
     * 结束特征埋点
     * @param trackerEndInput 特征埋点结束需要的参数
     */
    void end(TrackerEndInput trackerEndInput);

    /**
     * 埋点内容打标
     * @param opsStatus 操作状态
     * @param errCode 错误码
     * @param errDesc 错误描述
     * @param annotationMap 标注map
     */
    void appendExtInfo(OpsStatus opsStatus, String errCode, String errDesc, HashMap<String, String> annotationMap);

    /**
     * 异步线程parentID赋值
     * @param parentID parentID
     */
    void setParentIdForAsyn(String parentID);
}
