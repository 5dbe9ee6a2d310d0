/*
 * Decides, when a tracker begins, whether the request is sampled and which feature id it gets.
 * checkFeatureIdAndBlackWhiteList first resolves the parent id. Child spans go straight to
 * ParseFeatureConfig. Root spans are tested against RegisterConfig's exclude and include pattern
 * lists through checkBlackWhiteList. A rejected root request marks sampling off in Context.
 */
package com.huawei.talc.woodpecker.talc;

import com.huawei.talc.api.TrackerContext;
import com.huawei.talc.impl.URIPattern;
import com.huawei.talc.woodpecker.model.Context;
import com.huawei.talc.woodpecker.model.TrackerBeginInput;
import com.huawei.talc.woodpecker.util.CheckUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Woodpecker业务逻辑类
 */
public class WoodpeckerBusiness {
    /**
     * 业务入口判断黑白名单
     * @param uri 传入的uri
     * @return 是否采样
     */
    public static boolean checkBlackWhiteList(String uri) {
        // An empty URI is never sampled.
        if (StringUtils.isEmpty(uri)) {
            return false;
        }

        // With the register check disabled, every non-empty URI is sampled.
        if (!RegisterConfig.getInstance().getUriRegisterEnable()) {
            return true;
        }

        // Exclude wins: a URI matching both lists is rejected.
        if (isBlackList(uri)) {
            return false;
        }

        // When enabled, a URI must match an include pattern; an empty include list rejects
        // everything.
        return isWhiteList(uri);
    }

    public static boolean isBlackList(String uri) {
        RegisterConfig configure = RegisterConfig.getInstance();
        List<URIPattern> excludeList = configure.getExcludeList();
        if (excludeList == null || excludeList.isEmpty()) {
            return false;
        }

        return excludeList.stream().anyMatch(uriPattern -> uriPattern.match(uri));
    }

    public static boolean isWhiteList(String uri) {
        RegisterConfig configure = RegisterConfig.getInstance();
        List<URIPattern> includeList = configure.getIncludeList();
        if (includeList == null || includeList.isEmpty()) {
            return false;
        }

        return includeList.stream().anyMatch(uriPattern -> uriPattern.match(uri));
    }

    /**
     * 检查特征信息
     * @param trackerBeginInput 当前tracker信息
     * @return 特征id
     */
    public static String checkFeatureIdAndBlackWhiteList(TrackerBeginInput trackerBeginInput) {
        // The parent id comes from the tracker context, else from the thread's Context, else "0",
        // which marks a root span.
        TrackerContext trackerContext = trackerBeginInput.getTrackerContext();
        String parentId = "";
        if (trackerContext != null) {
            parentId = trackerContext.getParentID();
        }
        if (StringUtils.isEmpty(parentId)) {
            parentId = StringUtils.isEmpty(Context.getParentID()) ? "0" : Context.getParentID();
        }
        String traceBusiness = Context.getTraceBusiness();
        String method = trackerBeginInput.getMethod();
        String url = trackerBeginInput.getUrl();
        // Non-root spans skip the list check and only look up the feature id.
        if (!"0".equals(parentId)) {
            return ParseFeatureConfig.getFeatureIdByUri(url, method);
        }
        // Method and URL both "asyn" yield an empty feature id with no list check.
        if ("asyn".equals(method) && "asyn".equals(url)) {
            return "";
        } else if (CheckUtil.validateTraceBusiness(traceBusiness)) {
            return traceBusiness;
        } else {
            // Patterns are matched against method, space, URL, e.g. "GET /v1/users".
            String uri = method + " " + url;
            //检查黑白名单
            if (!WoodpeckerBusiness.checkBlackWhiteList(uri)) {
                // Sampling "0" makes the factory's isSampling false for this thread, and "#" is
                // returned in place of a feature id.
                Context.addSampling("0");
                return "#";
            }
            return ParseFeatureConfig.getFeatureIdByUri(url, method);
        }
    }
}
