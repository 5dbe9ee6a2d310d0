/*
 * Mutable holder for a zone's daylight-saving rule: a flag, start and end dates, and two long
 * durations. Setters store values and getters return them unchanged.
 */
package com.huawei.bsp.model;

public class ZoneRule {
    /**
     * Nothing here ties the flag to the other fields: dates stay null and durations zero unless
     * set, whatever useDST holds.
     */
    private boolean useDST;
    private ZoneDate startDate;
    private ZoneDate endDate;
    private long startDuration;
    private long endDuration;

    public boolean isUseDST() {
        return this.useDST;
    }

    public void setUseDST(boolean useDST) {
        this.useDST = useDST;
    }

    public void setStartDate(ZoneDate startDate) {
        this.startDate = startDate;
    }

    public ZoneDate getStartDate() {
        return this.startDate;
    }

    public void setEndDate(ZoneDate endDate) {
        this.endDate = endDate;
    }

    public ZoneDate getEndDate() {
        return this.endDate;
    }

    public void setStartDuration(long startDuration) {
        this.startDuration = startDuration;
    }

    public long getStartDuration() {
        return this.startDuration;
    }

    public void setEndDuration(long endDuration) {
        this.endDuration = endDuration;
    }

    public long getEndDuration() {
        return this.endDuration;
    }
}
