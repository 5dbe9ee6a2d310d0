/*
 * Turns tracker API calls into calls on the client WoodpeckerTracker from the shared manager,
 * packing the arguments into TrackerBeginInput and TrackerEndInput builders. It keeps no span
 * state of its own: each method fetches the client tracker at call time, and extra info is written
 * onto the thread's current SubSpan taken from Context. The three-argument end turns the outcome
 * into "success" or "fail" and applies the same Redis switch that CltTrackerImpl uses in begin.
 * The middleware-typed begin and setFromBrowser do nothing.
 */
package com.huawei.talc.impl;

import com.huawei.talc.api.AppPoint;
import com.huawei.talc.api.Tracker;
import com.huawei.talc.api.TrackerContext;
import com.huawei.talc.bean.WoodpeckerAdd;
import com.huawei.talc.constant.MiddlewareType;
import com.huawei.talc.woodpecker.model.Context;
import com.huawei.talc.woodpecker.model.ExtInfo;
import com.huawei.talc.woodpecker.model.SubSpan;
import com.huawei.talc.woodpecker.model.TrackerBeginInput;
import com.huawei.talc.woodpecker.model.TrackerEndInput;
import com.huawei.talc.woodpecker.talc.WoodpeckerTracker;
import com.huawei.talc.woodpecker.talc.WoodpeckerTrackerFactory;
import com.huawei.talc.woodpecker.talc.WoodpeckerTrackerManager;

/**
 * 客户端埋点接口实现
 */
public class CltTrackerImplAdapter extends TrackerImpl implements Tracker {

    /**
     * Looked up once, when the adapter is created, and shared by every method.
     */
    private WoodpeckerTrackerManager trackerManager =
            WoodpeckerTrackerFactory.getTrackerManager();

    /**
     * underlying implementation
     *
     * @param paramTrackerContext Tracker上下文
     * @param apppoint APP Tracker定位器
     * @param protocol 编码格式
     * @param path 服务路径
     * @param paramString 调用参数
     */
    @Override
    public void begin(final TrackerContext paramTrackerContext, final AppPoint apppoint,
                      final String protocol, final String path,
                      final String paramString) {
        // The five-argument begin records the path as the url and leaves out the context and the
        // AppPoint.
        WoodpeckerTracker tracker = this.trackerManager.getClientTracker();
        tracker.begin(TrackerBeginInput.builder()
                .method(paramString)
                .url(path)
                .kind(Transfer.protocolTypeTransferToKind(protocol))
                .build());
    }

    /**
     * underlying implementation
     *
     * @param paramTrackerContext Tracker上下文
     * @param apppoint APP Tracker定位器
     * @param protocol 编码格式
     * @param path 服务路径
     * @param paramString 调用参数
     * @param middlewareType 中间件类型
     */
    @Override
    public void begin(final TrackerContext paramTrackerContext, final AppPoint apppoint,
                      final String protocol, final String path, final String url,
                      final String paramString, final MiddlewareType middlewareType) {

    }

    /**
     * underlying implementation
     *
     * @param paramTrackerContext Tracker上下文
     * @param apppoint APP Tracker定位器
     * @param protocol 编码格式
     * @param path 服务路径
     * @param url 服务路径应用
     * @param paramString 调用参数
     */
    @Override
    public void begin(final TrackerContext paramTrackerContext, final AppPoint apppoint,
                            final String protocol, final String path, final String url,
                            final String paramString) {
        // Here the url, not the path, is recorded, together with the caller's context and the
        // AppPoint.
        WoodpeckerTracker tracker = this.trackerManager.getClientTracker();
        tracker.begin(TrackerBeginInput.builder()
                .trackerContext(paramTrackerContext)
                .appPoint(apppoint)
                .method(paramString)
                .url(url)
                .kind(Transfer.protocolTypeTransferToKind(protocol))
                .build());
    }

    /**
     * underlying implementation
     *
     * @param paramString 键
     * @param paramObject 值
     */
    @Override
    public void appendExtInfo(final String paramString, final Object paramObject) {
        // Null values are dropped, and so is everything when the thread has no active SubSpan,
        // because there is nowhere to store it.
        if (null == paramObject) {
            return;
        }
        SubSpan subSpan = Context.getSubSpan();
        if (null == subSpan) {
            return;
        }
        // The ExtInfo is created on first use, so the first append on a span has a target.
        if (null == subSpan.getExtInfo()) {
            subSpan.setExtInfo(ExtInfo.builder().build());
        }
        // The value is stored in its toString() form.
        super.appendExtInfo(paramString, paramObject.toString(), subSpan.getExtInfo());
    }

    /**
     * underlying implementation
     *
     * @param paramBoolean 执行结果
     */
    @Override
    public void end(final boolean paramBoolean) {
        // opsStatus carries the boolean as the text "true" or "false".
        WoodpeckerTracker tracker = this.trackerManager.getClientTracker();
        ExtInfo extInfo = ExtInfo.builder()
                .opsStatus(String.valueOf(paramBoolean)).build();
        tracker.end(TrackerEndInput.builder().extInfo(extInfo).build());
    }

    /**
     * underlying implementation
     *
     * @param paramBoolean 执行结果
     * @param paramInt 结果码
     */
    @Override
    public void end(final boolean paramBoolean, final int paramInt) {
        // The result code is sent as httpCode.
        WoodpeckerTracker tracker = this.trackerManager.getClientTracker();
        ExtInfo extInfo = ExtInfo.builder()
                .opsStatus(String.valueOf(paramBoolean)).build();
        tracker.end(TrackerEndInput.builder()
                .httpCode(paramInt)
                .extInfo(extInfo)
                .build());
    }

    /**
     * 按中间件类型结束埋点
     * @param paramBoolean 调用结果
     * @param paramInt 调用结果码
     * @param woodpeckerAdd 记录
     */
    @Override
    public void end(final boolean paramBoolean, final int paramInt,
                    final WoodpeckerAdd woodpeckerAdd) {
        // The outcome becomes text: true gives "success" and false gives "fail".
        String reqResult = "fail";
        if (paramBoolean) {
            reqResult = "success";
        }
        // woodpeckerAdd must be non-null; with no middleware type the span is always ended, while
        // a typed one is ended only for REDIS with the Redis switch on.
        if (null == woodpeckerAdd.getMiddlewareType()) {
            ends(reqResult, paramInt, woodpeckerAdd);
            return;
        }
        // DATA_BASE reaches default, so its span is not ended here.
        switch (woodpeckerAdd.getMiddlewareType()) {
            case REDIS:
                if (WoodpeckerTrackerFactory.enableRedisTracker()) {
                    ends(reqResult, paramInt, woodpeckerAdd);
                }
                break;
            default:
                break;
        }
    }

    private void ends(final String reqResult,
                      final int paramInt,
                      final WoodpeckerAdd woodpeckerAdd) {
        // The span to end is named by the spanId in woodpeckerAdd, and its extInfo and trace flag
        // are passed through as given.
        WoodpeckerTracker tracker = this.trackerManager.getClientTracker();
        tracker.end(TrackerEndInput.builder()
                .httpCode(paramInt)
                .id(woodpeckerAdd.getSpanId())
                .extInfo(woodpeckerAdd.getExtInfo())
                .isEnableTrace(woodpeckerAdd.getIsEnableTrace())
                .reqResult(reqResult)
                .build());
    }

    /**
     * Browser origin has no effect on client spans here.
     */
    @Override
    public void setFromBrowser() {

    }
}
