/*
 * The SLA data of one request: its start and end times and a result string. The times default to 0
 * until set.
 */
package com.huawei.talc.bean;

/**
 * 一次请求的SLA信息
 */
public class SLAItem {
    private long startTime;
    private long endTime;
    private String result;

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
