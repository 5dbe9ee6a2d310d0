/*
 * Converts a SpanData into a new TalcData: an opening annotation, typed key/value entries in the
 * append list, a closing annotation, then extinfo and refTraceId passed through unchanged. Append
 * entries go in a fixed order: type, append, result, resultCode, seqno and async, then env, stage
 * and business only when non-empty.
 */
package com.huawei.talc.impl;

import com.huawei.talc.bean.Annotation;
import com.huawei.talc.bean.BinaryAnnotation;
import com.huawei.talc.bean.HostInfo;
import com.huawei.talc.bean.TalcData;

public class SpanTalDataUtil {
    public static TalcData toTalcData(SpanData spanData) {
        TalcData tData = new TalcData();
        tData.setTraceId(spanData.traceId);
        tData.setId(spanData.id);
        // parentId and name are copied as they are; a null name stays null.
        tData.setParentId(spanData.getParentId());
        tData.setName(spanData.getName());
        // The opening annotation is added before the closing one, so annotations hold begin first,
        // then end.
        addAnnotation(true, tData, spanData);
        
        // 参数设置
        // 设置type
        BinaryAnnotation annoType = new BinaryAnnotation();
        annoType.setKey("type");
        annoType.setValue(String.valueOf(spanData.getType()));
        annoType.setAnnotationType("i4");
        tData.getAppend().add(annoType);
        
        // 设置append
        BinaryAnnotation appendAnno = new BinaryAnnotation();
        appendAnno.setKey("append");
        // Unlike env, stage and business, append is added even when it is null or empty.
        appendAnno.setValue(spanData.getAppend());
        appendAnno.setAnnotationType("STRING");
        tData.getAppend().add(appendAnno);
        
        // 右部点
        addAnnotation(false, tData, spanData);
        
        setBinaryAnnotation(spanData, tData);
        
        // env
        if (null != spanData.getEnv() && !spanData.getEnv().isEmpty()) {
            BinaryAnnotation annoEnv = new BinaryAnnotation();
            annoEnv.setKey("env");
            annoEnv.setValue(spanData.getEnv());
            annoEnv.setAnnotationType("STRING");
            tData.getAppend().add(annoEnv);
        }
        
        // stage
        if (null != spanData.getStage() && !spanData.getStage().isEmpty()) {
            BinaryAnnotation annoStage = new BinaryAnnotation();
            annoStage.setKey("stage");
            annoStage.setValue(spanData.getStage());
            annoStage.setAnnotationType("STRING");
            tData.getAppend().add(annoStage);
        }
        
        // business
        if (null != spanData.getBusiness() && !spanData.getBusiness().isEmpty()) {
            BinaryAnnotation annoTraceBusiness = new BinaryAnnotation();
            annoTraceBusiness.setKey("business");
            annoTraceBusiness.setValue(spanData.getBusiness());
            annoTraceBusiness.setAnnotationType("STRING");
            tData.getAppend().add(annoTraceBusiness);
        }
        
        // extinfo
        tData.setExtinfo(spanData.getExtinfo());
        // refTraceId
        tData.setRefTraceId(spanData.getRefTraceId());
        return tData;
        
    }
    
    /**
     * Adds result, resultCode, seqno and async as numeric strings; the booleans map in opposite
     * senses: result true gives "0" and false gives "1", while async true gives "1".
     */
    private static void setBinaryAnnotation(SpanData spanData, TalcData tData) {
        // 设置result
        BinaryAnnotation annoRresult = new BinaryAnnotation();
        annoRresult.setKey("result");
        annoRresult.setValue(String.valueOf(spanData.getResult() ? 0 : 1));
        annoRresult.setAnnotationType("i4");
        tData.getAppend().add(annoRresult);
        
        // 设置resultCode
        BinaryAnnotation annoRresultCode = new BinaryAnnotation();
        annoRresultCode.setKey("resultCode");
        annoRresultCode.setValue(String.valueOf(spanData.getResultCode()));
        annoRresultCode.setAnnotationType("i4");
        tData.getAppend().add(annoRresultCode);
        
        // seqno
        BinaryAnnotation annoSeqno = new BinaryAnnotation();
        annoSeqno.setKey("seqno");
        annoSeqno.setValue(String.valueOf(spanData.getSeqno()));
        // seqno is a long and is tagged i8; the other numbers are tagged i4.
        annoSeqno.setAnnotationType("i8");
        tData.getAppend().add(annoSeqno);
        
        // async
        BinaryAnnotation async = new BinaryAnnotation();
        async.setKey("async");
        async.setValue(String.valueOf(spanData.isAsync() ? 1 : 0));
        async.setAnnotationType("i4");
        tData.getAppend().add(async);
    }
    
    /**
     * Both annotations carry the same host built from ip and port, with the port as a string such
     * as "0" when it was never set. A client span yields cs at begin and cr at end; a server span
     * yields sr at begin and ss at end.
     */
    private static void addAnnotation(boolean beginFlag, TalcData tData, SpanData spanData) {
        Annotation crAnnotation = new Annotation();
        HostInfo info = new HostInfo();
        info.setIp(spanData.getIp());
        info.setPort(String.valueOf(spanData.getPort()));
        crAnnotation.setHost(info);
        String step = null;
        if (beginFlag) {
            step = spanData.isClientFlag ? "cs" : "sr";
            crAnnotation.setTimestamp(spanData.getBegin());
        } else {
            step = spanData.isClientFlag ? "cr" : "ss";
            crAnnotation.setTimestamp(spanData.getEnd());
        }
        crAnnotation.setValue(step);
        
        tData.getAnnotations().add(crAnnotation);
    }
    
}
