/*
 * Process-wide singleton, created on the first getInstance call through the holder class, that
 * wires up sampling, the URL black list and the span and SLA processors. The constructor reads the
 * save mode (default "2") and builds one Save shared by both processors. It then compiles the
 * comma-separated black list into regex patterns. Each thread gets its own TalcThreadCtxExchange;
 * replacing it with set also copies its IDs, business data, solution version and sampling flag
 * into the woodpecker Context.
 */
package com.huawei.talc.impl;

import com.huawei.talc.bean.SLAItem;
import com.huawei.talc.config.TalcConfigure;
import com.huawei.talc.sample.SampleRateImpl;
import com.huawei.talc.save.Save;
import com.huawei.talc.save.SaveFactory;
import com.huawei.talc.save.filesave.TalcLoggerFactory;
import com.huawei.talc.woodpecker.model.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Logger;

/**
 * 实现talc核心逻辑
 */
public final class TalcMgr {
    private static final Logger logger = TalcLoggerFactory.getLogger("com.huawei.cbblog");

    private SampleRateImpl sampleImpl = new SampleRateImpl();
    private Map<String, Pattern> blackList = new HashMap<>();
    private Save saver = null; // NOSONAR
    private TalcDataProcessor talcProcessor = null;
    private SLADataProcessor slaProcessor = null;

    private ThreadLocal<TalcThreadCtxExchange> threadLocal = new ThreadLocalImpl();

    private static class ThreadLocalImpl extends ThreadLocal<TalcThreadCtxExchange> {

        @Override
        protected TalcThreadCtxExchange initialValue() {
            return new TalcThreadCtxExchange();
        }

        /**
         * Only set mirrors values into Context; fields changed on the object returned by get() are
         * not copied.
         */
        @Override //将ctx设置值
        public void set(TalcThreadCtxExchange value) {
            //talc设置ctx值
            super.set(value);
            if (value == null) {
                return;
            }

            // A trace ID of -99 or 0 counts as unset and is not copied; the span and parent checks
            // also require a non-zero trace ID.
            if (value.getTraceID() != TalcExchangeIDConstant.INIT_ROOT_TRACE_ID && value.getTraceID() != 0) {
                Context.addTraceID(String.valueOf(value.getTraceID()));
            }

            if (value.getSpanID() != TalcExchangeIDConstant.INIT_ROOT_TRACE_ID && value.getTraceID() != 0) {
                Context.addSpanID(String.valueOf(value.getSpanID()));
            }


            if (value.getParentID() != TalcExchangeIDConstant.INIT_ROOT_TRACE_ID && value.getTraceID() != 0) {
                Context.addParentID(String.valueOf(value.getParentID()));
            }


            if (StringUtils.isNotEmpty(value.getTraceBusiness())) {
                Context.addTraceBusiness(value.getTraceBusiness());
            }

            if (StringUtils.isNotEmpty(value.getSolutionVersion())) {
                Context.addSolutionVersion(value.getSolutionVersion());
            }

            boolean sampling = value.getSampling();
            // Sampling is written as "1" or "0" on every set.
            if (sampling) {
                Context.addSampling("1");
            } else {
                Context.addSampling("0");
            }

        }
    }
    
    static class SingletonHolder {
        static TalcMgr instance = new TalcMgr();
    }

    private TalcMgr() {
        // A non-numeric talcmon_save_mode makes parseInt throw, which fails initialization of the
        // holder class.
        int saveMode = Integer.parseInt(TalcConfigure.getInstance().getProprty("talcmon_save_mode", "2"));
        logger.warn("TalcMgr init, save mode " + saveMode);
        saver = SaveFactory.getSave(saveMode);
        slaProcessor = new SLADataProcessor(saver);
        talcProcessor = new TalcDataProcessor(saver);

        //获取黑名单列表
        String blackListStr = TalcConfigure.getInstance().getProprty("talc_black_list");
        if (blackListStr != null && !blackListStr.isEmpty()) {
            // Each comma-separated entry is compiled as-is; an invalid regex throws from the
            // constructor, and duplicate entries collapse to one map key.
            String[] blsArr = blackListStr.split(",");
            for (String bls : blsArr) {
                Pattern pt = Pattern.compile(bls);
                blackList.put(bls, pt);
            }
        }

    }

    public static TalcMgr getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Returns true when no pattern matches; a pattern must match the whole url, so "/health"
     * excludes "/health" but not "/health/x".
     */
    public boolean isGenerateSpan(String url) {
        if (blackList == null || blackList.isEmpty()) {
            return true;
        }

        for (Map.Entry<String, Pattern> entry : blackList.entrySet()) {
            Pattern pt = entry.getValue();
            Matcher matcher = pt.matcher(url);
            if (matcher.matches()) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param url Url should be actual value
     */
    public boolean isSample(String appName, String url) {
        return sampleImpl.isSample(appName, url);
    }

    /**
     * 保存消息
     *
     * @param tData tdata
     */
    public void saveSpan(SpanData tData) {
        talcProcessor.saveSpan(tData);
    }

    public ThreadLocal<TalcThreadCtxExchange> getThreadLocal() {
        return threadLocal;
    }

    public void addSLAItem(String slaName, SLAItem slaItem) {
        slaProcessor.addSLAItem(slaName, slaItem);
    }

    /**
     * Stops both span and SLA processing; spans still queued are dropped by
     * TalcDataProcessor.shutdown.
     */
    public void shutdown() {
        talcProcessor.shutdown();
        slaProcessor.shutdown();
    }
}
